/*
 * Builds and runs the camera's sliding "more settings" panel. The constructor fills a fixed list
 * of eight MoreSettingItem entries from current preferences and LumaUtils values. It hands that
 * list to a MoreSettingsAdapter in a four-column grid, with GridSpanSizeLookup and
 * SpacingItemDecoration reading the same layout. It attaches PanelTouchListener to the chevron,
 * blur view and list so a downward drag can dismiss the panel. Panel state lives in
 * stateHolder.b_4 as a PanelState: collapsePanel slides the blur view out, and hidePanel hides the
 * views and moves DISMISSING to HIDDEN. refreshItems re-syncs each item's selected flag and icon
 * with preferences and with the colorTempOn and exposureOn fields.
 */
package app.gallery;

import ai.ellalin.lumaq.CameraCaptureActivity;
import ai.ellalin.lumaq.R;

import android.content.res.Resources;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eightbitlab.com.blurview.BlurView;

import app.album.CameraUtils;
import app.camera.creative.ClickActionListener;
import app.camera3.CameraInteractionHandler;
import app.camera4.MoreSettingItem;
import app.camera4.MoreSettingsAdapter;
import app.camera6.PanelPosition;
import app.camera6.PanelState;
import app.lumaq.support.LumaUtils;
import app.prefs.SharedPrefsCache;
import app.util.RotateViewHelper;

import io.flutter.plugin.editing.a_2;

import java.util.ArrayList;
import java.util.Iterator;

public final class MoreSettingsController {
    public final CameraCaptureActivity activity;
    public final MoreSettingsAdapter adapter;
    /**
     * Not assigned in this constructor, so it stays null until something sets it.
     */
    public CameraInteractionHandler animator;
    public final BlurView blurView;
    /**
     * Read only by refreshItems to mark the color temperature item (id 3) as selected.
     */
    public boolean colorTempOn;
    public volatile boolean animating;
    public boolean dragging;
    /**
     * Read only by refreshItems to mark the exposure item (id 4) as selected.
     */
    public boolean exposureOn;
    /**
     * b_4 holds the panel's PanelState and starts as HIDDEN. PanelTouchListener reacts to drags
     * only while it is OPEN.
     */
    public final a_2 stateHolder;
    /**
     * Untyped list of MoreSettingItem whose order is the grid order. The adapter and
     * GridSpanSizeLookup read this same list, so items are updated in place.
     */
    public final ArrayList items;
    public final View panelView;
    public final RecyclerView recyclerView;
    /**
     * Raw screen coordinates of the last ACTION_DOWN, written by PanelTouchListener to measure
     * drag distance.
     */
    public float touchStartX;
    public float touchStartY;

    public MoreSettingsController(CameraCaptureActivity activity, View panelView, RecyclerView recyclerView, BlurView blurView, RotateViewHelper rotateHelper) {
        a_2 aVar = new a_2(19, false);
        aVar.b_4 = PanelState.HIDDEN;
        this.stateHolder = aVar;
        this.touchStartY = 0.0f;
        this.touchStartX = 0.0f;
        this.dragging = false;
        this.animating = false;
        this.colorTempOn = false;
        this.exposureOn = false;
        this.activity = activity;
        this.panelView = panelView;
        this.recyclerView = recyclerView;
        this.blurView = blurView;
        // A clickable view consumes touches in its own touch handling, so taps on empty panel
        // areas do not reach the camera views beneath.
        panelView.setClickable(true);
        panelView.setFocusable(true);
        // The blur is configured before the null check, so the helper receives blurView even when
        // it is null.
        CameraUtils.INSTANCE.setupMoreSettingsBlur(activity, blurView);
        if (blurView != null) {
            blurView.setClickable(true);
            blurView.setFocusable(true);
            blurView.setOnClickListener(v -> { }); // consumes the click, nothing more
        }
        ArrayList arrayList = new ArrayList();
        this.items = arrayList;
        // Item ids are not in list order (0, 2, 4, 3, 1, 6, 7, 5). refreshItems matches items by
        // id, not by position.
        arrayList.add(new MoreSettingItem(0, activity.getString(R.string.more_setting_aspect_ratio), ratioIcon(LumaUtils.getOutputAspectRatio()), 0));
        int cameraRetryCount = LumaUtils.timerSeconds;
        // Only 3 and 10 seconds have their own icons; any other timer value, including 0, gets the
        // "none" icon.
        arrayList.add(new MoreSettingItem(2, activity.getString(R.string.more_setting_timer), cameraRetryCount == 3 ? R.drawable.figma_more_timer_3 : cameraRetryCount == 10 ? R.drawable.figma_more_timer_10 : R.drawable.figma_more_timer_none, 0));
        arrayList.add(new MoreSettingItem(4, activity.getString(R.string.more_setting_exposure_compensation), R.drawable.figma_more_exposure, 0));
        arrayList.add(new MoreSettingItem(3, activity.getString(R.string.more_setting_color_temp), R.drawable.figma_more_color_temp, 0));
        arrayList.add(new MoreSettingItem(1, activity.getString(R.string.more_setting_grid_lines), SharedPrefsCache.getBoolean("ai.lm.cam_view", "grid_enabled", false) ? R.drawable.figma_more_grid_on : R.drawable.figma_more_grid_off, 0));
        arrayList.add(new MoreSettingItem(6, activity.getString(R.string.settings_leveler), SharedPrefsCache.getBoolean("ai.lm.cam_view", "leveler_enabled", false) ? R.drawable.icon_leveler_on : R.drawable.icon_leveler_off, 0));
        arrayList.add(new MoreSettingItem(7, activity.getString(R.string.polaroid_timestamp), R.drawable.figma_more_timestamp, 0));
        arrayList.add(new MoreSettingItem(5, activity.getString(R.string.more_setting_settings), R.drawable.figma_more_settings, 0));
        // Sets each item's selected flag and re-derives its icon before the adapter is created, so
        // the first bind already shows current state.
        refreshItems();
        MoreSettingsAdapter adapter = new MoreSettingsAdapter(arrayList, new androidx.core.view.inputmethod.TaggedCallbackAdapter(this, 17), rotateHelper);
        this.adapter = adapter;
        // Four columns matches SpacingItemDecoration's fixed spanCount and the one-cell spans from
        // GridSpanSizeLookup, so the eight items fill two rows.
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 4);
        layoutManager.setSpanSizeLookup(new GridSpanSizeLookup(this));
        recyclerView.setLayoutManager(layoutManager);
        applyInsets();
        recyclerView.setClipToPadding(false);
        // Mode 2 is View.OVER_SCROLL_NEVER, which removes the edge glow when the short grid is
        // scrolled.
        recyclerView.setOverScrollMode(2);
        recyclerView.addItemDecoration(new SpacingItemDecoration(activity.getResources().getDimensionPixelSize(R.dimen.more_panel_button_spacing)));
        recyclerView.setAdapter(adapter);
        View findViewById = activity.findViewById(R.id.more_panel_chevron);
        if (findViewById != null) {
            // The chevron gets both a click action and the drag handler, so it can be tapped or
            // dragged down.
            findViewById.setOnClickListener(new ClickActionListener(this, 2));
            findViewById.setOnTouchListener(new PanelTouchListener(this, 0));
        }
        // The same drag handler is attached to the blur view and the list, so a downward drag that
        // starts on any of them moves the panel.
        if (blurView != null) {
            blurView.setOnTouchListener(new PanelTouchListener(this, 0));
        }
        recyclerView.setOnTouchListener(new PanelTouchListener(this, 0));
    }

    /**
     * "1:1" and "16:9" have their own icons; any other value, including null, falls back to the
     * 4:3 icon.
     */
    public static int ratioIcon(String ratio) {
        return "1:1".equals(ratio) ? R.drawable.figma_more_ratio_1_1 : "16:9".equals(ratio) ? R.drawable.ios_icon_ratio_16_9 : R.drawable.ios_icon_ratio_4_3;
    }

    /**
     * Rounds to the nearest pixel. For example, 88 dp at density 2.75 is 242 px.
     */
    public final int dpToPx(int dp) {
        return Math.round(dp * this.activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Cancels any running animation and resets alpha, scale and translation to neutral values
     * before setting the views to GONE (8).
     */
    public final void hidePanel() {
        View view = this.blurView;
        if (view != null) {
            view.animate().cancel();
            view.setAlpha(0.0f);
            view.setScaleX(1.0f);
            view.setScaleY(1.0f);
            view.setTranslationY(0.0f);
            view.setVisibility(8);
        }
        this.panelView.setVisibility(8);
        View outside = this.activity.findViewById(R.id.more_panel_outside);
        if (outside != null) {
            outside.setVisibility(8);
        }
        // Only DISMISSING is moved to HIDDEN; any other state is left unchanged here.
        a_2 aVar = this.stateHolder;
        if (aVar.b_4 == PanelState.DISMISSING) {
            aVar.b_4 = PanelState.HIDDEN;
        }
    }

    /**
     * Does nothing when the panel is already hidden or dismissing, or when D() does not report
     * CLOSE. It does not change the state itself.
     */
    public final void collapsePanel() {
        a_2 aVar = this.stateHolder;
        if (aVar.b_4 == PanelState.HIDDEN || aVar.b_4 == PanelState.DISMISSING) {
            return;
        }
        if (aVar.D() != PanelPosition.CLOSE) {
            return;
        }
        this.panelView.clearAnimation();
        View view = this.blurView;
        if (view != null) {
            view.animate().cancel();
            view.clearAnimation();
            int targetH = view.getHeight();
            // Before layout the height is 0, so a 260 dp fallback still moves the panel fully off
            // screen.
            if (targetH <= 0) {
                targetH = dpToPx(260);
            }
            // Slides the panel down by its own height while fading it out over 180 ms.
            view.animate().translationY((float) targetH).alpha(0.0f).setDuration(180).withEndAction(new DelayedActionRunnable(this, 1)).start();
        } else {
            // With no blur view there is nothing to animate, so the panel is hidden at once.
            hidePanel();
        }
    }

    /**
     * The bottom padding keeps the last row above the system bars and the display cutout.
     */
    public final void applyInsets() {
        Resources resources = this.activity.getResources();
        int defaultPadding = resources.getDimensionPixelSize(R.dimen.more_panel_content_padding);
        int bottomExtra = dpToPx(0);
        WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(this.panelView);
        // With no root insets, for example before the view is attached, Insets.NONE is used and
        // the bottom padding is 0 px.
        int bottomPadding = bottomExtra + (rootInsets == null ? Insets.NONE : rootInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout())).bottom;
        // The top padding is the gap between 58 dp and 50 dp, which is 8 dp. At density 3 that is
        // 174 − 150 = 24 px.
        int topExtra = Math.max(0, dpToPx(58) - dpToPx(50));
        this.recyclerView.setPadding(defaultPadding, topExtra, defaultPadding, bottomPadding);
    }

    public final void refreshItems() {
        ArrayList items = this.items;
        if (items == null) {
            return;
        }
        Iterator it = items.iterator();
        while (it.hasNext()) {
            MoreSettingItem item = (MoreSettingItem) it.next();
            int id = item.id;
            if (id == 0) {
                String ratio = LumaUtils.getOutputAspectRatio();
                // The aspect ratio item counts as selected whenever the ratio is anything other
                // than 4:3.
                item.selected = !"4:3".equals(ratio);
                item.iconRes = ratioIcon(ratio);
            } else if (id == 1) {
                boolean enabled = SharedPrefsCache.getBoolean("ai.lm.cam_view", "grid_enabled", false);
                item.selected = enabled;
                item.iconRes = enabled ? R.drawable.figma_more_grid_on : R.drawable.figma_more_grid_off;
            } else if (id == 6) {
                boolean enabled = SharedPrefsCache.getBoolean("ai.lm.cam_view", "leveler_enabled", false);
                item.selected = enabled;
                item.iconRes = enabled ? R.drawable.icon_leveler_on : R.drawable.icon_leveler_off;
            } else if (id == 2) {
                int count = LumaUtils.timerSeconds;
                // Any positive timer marks the item selected, even values such as 5 that still
                // show the "none" icon.
                item.selected = count > 0;
                item.iconRes = count == 3 ? R.drawable.figma_more_timer_3 : (count == 10 ? R.drawable.figma_more_timer_10 : R.drawable.figma_more_timer_none);
            } else if (id == 7) {
                // Only the selected flag is updated; the timestamp icon stays fixed.
                item.selected = SharedPrefsCache.getBoolean("ai.lm.cam_view", "camera_timestamp_enabled", false);
            } else if (id == 3) {
                // The color temperature and exposure items read no preference; they mirror this
                // controller's flags.
                item.selected = this.colorTempOn;
            } else if (id == 4) {
                item.selected = this.exposureOn;
            } else {
                // The settings item (id 5) and any unknown id are never selected.
                item.selected = false;
            }
        }
    }
}
