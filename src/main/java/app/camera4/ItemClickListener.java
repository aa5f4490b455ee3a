/*
 * Handles a tap on one row of the more-settings list, dispatching on the item's id to cycle a
 * setting, toggle an overlay, or open another panel or screen. For the cycles and toggles, the
 * stored setting and usually the item's icon change first. The controller's items are then
 * refreshed, and only this row is redrawn, by the position captured at bind time. Effects on the
 * capture activity and analytics happen only when the controller has an animator, because the
 * activity is reached through it. A tap does nothing at all when the adapter has no host.
 */
package app.camera4;

import ai.ellalin.lumaq.CameraCaptureActivity;
import ai.ellalin.lumaq.R;
import ai.ellalin.lumaq.ui.settings.LumaQSettingsActivity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsTracker;
import app.gallery.MoreSettingsController;
import app.lumaq.support.LumaUtils;
import app.prefs.SharedPrefsCache;
import app.util.Logger;
import app.util.ToastUtils;

public final class ItemClickListener implements View.OnClickListener {
    public final MoreSettingsAdapter adapter;
    public final MoreSettingItem item;
    /**
     * Adapter index captured when the row was bound; used to redraw only that row after its item
     * changes.
     */
    public final int position;

    public ItemClickListener(MoreSettingsAdapter adapter, MoreSettingItem item, int position) {
        this.adapter = adapter;
        this.item = item;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        MoreSettingItem item = this.item;
        int itemId = item.id;
        MoreSettingsAdapter moreSettingsAdapter = this.adapter;
        // Without a host there is no controller to act on, so the tap is dropped before any
        // setting changes.
        if (moreSettingsAdapter.host != null) {
            MoreSettingsController moreSettingsController = (MoreSettingsController) moreSettingsAdapter.host.target;
            // The tap is reported as user interaction to the activity before the item-specific
            // handling runs.
            if (moreSettingsController.animator != null) {
                moreSettingsController.animator.activity.markUserInteraction(true);
            }
            int position = this.position;
            // Id 0 cycles the output aspect ratio stored through LumaUtils.
            if (itemId == 0) {
                String outputAspectRatio = LumaUtils.getOutputAspectRatio();
                String ratio;
                // Cycle 4:3 -> 1:1 -> 16:9 -> 4:3
                if ("4:3".equals(outputAspectRatio)) {
                    ratio = "1:1";
                } else if ("1:1".equals(outputAspectRatio)) {
                    ratio = "16:9";
                } else {
                    // Any value other than 4:3 or 1:1, including an unset or unexpected one, lands
                    // on 4:3.
                    ratio = "4:3";
                }
                LumaUtils.setOutputAspectRatio(ratio);
                item.iconRes = MoreSettingsController.ratioIcon(ratio);
                moreSettingsController.refreshItems();
                moreSettingsController.adapter.notifyItemChanged(position);
                if (moreSettingsController.animator != null) {
                    CameraCaptureActivity cameraCaptureActivity = moreSettingsController.animator.activity;
                    // A config change is raised only when the new ratio differs from the
                    // activity's current one, and it is raised before the ratio is applied.
                    if (!ratio.equals(cameraCaptureActivity.outputRatio)) {
                        cameraCaptureActivity.handleConfigChange("output_ratio_changed");
                    }
                    CameraCaptureActivity.applyOutputRatio(cameraCaptureActivity, ratio);
                    AnalyticsTracker.trackWithProperties(AnalyticsEvent.RATIO_CLICK, AnalyticsTracker.buildProperties("ratio", ratio));
                }
            } else if (itemId == 1) {
                // Id 1 toggles grid lines; the new value is the inverse of the stored one, which
                // defaults to off, so the first tap turns the grid on.
                boolean wasEnabled = SharedPrefsCache.getBoolean("ai.lm.cam_view", "grid_enabled", false);
                boolean enabled = !wasEnabled;
                SharedPrefsCache.putBoolean("ai.lm.cam_view", "grid_enabled", enabled);
                // The icon reflects the new state: a grid that was on before this tap gets the off
                // icon.
                item.iconRes = wasEnabled ? R.drawable.figma_more_grid_off : R.drawable.figma_more_grid_on;
                moreSettingsController.refreshItems();
                moreSettingsController.adapter.notifyItemChanged(position);
                if (moreSettingsController.animator != null) {
                    CameraCaptureActivity cameraCaptureActivity2 = moreSettingsController.animator.activity;
                    // The activity keeps its own copy of the flag, so it is set before the
                    // overlays are redrawn.
                    cameraCaptureActivity2.gridEnabled = enabled;
                    SharedPrefsCache.putBoolean("ai.lm.cam_view", "grid_enabled", enabled);
                    cameraCaptureActivity2.updateOverlays();
                    AnalyticsTracker.trackWithProperties(AnalyticsEvent.GRID_LINES_CLICK, AnalyticsTracker.buildProperties("is_grid_lines_enabled", enabled));
                }
            } else if (itemId == 2) {
                // Id 2 cycles the countdown timer, whose seconds live in a static field on
                // LumaUtils.
                int timerSeconds = LumaUtils.timerSeconds;
                // Cycle off -> 3s -> 10s -> off
                if (timerSeconds == 0) {
                    timerSeconds = 3;
                } else if (timerSeconds == 3) {
                    timerSeconds = 10;
                } else {
                    // Any other stored value, e.g. 10 or an unexpected 5, wraps back to 0.
                    timerSeconds = 0;
                }
                // Only 3 and 10 are stored as they are; every other result is stored as 0.
                if (timerSeconds == 3 || timerSeconds == 10) {
                    LumaUtils.timerSeconds = timerSeconds;
                } else {
                    LumaUtils.timerSeconds = 0;
                }
                // The list icon defaults to the no-timer drawable and is swapped for the 3 or 10
                // variant.
                int icon = R.drawable.figma_more_timer_none;
                if (timerSeconds == 3) {
                    icon = R.drawable.figma_more_timer_3;
                } else if (timerSeconds == 10) {
                    icon = R.drawable.figma_more_timer_10;
                }
                item.iconRes = icon;
                moreSettingsController.refreshItems();
                moreSettingsController.adapter.notifyItemChanged(position);
                if (moreSettingsController.animator != null) {
                    CameraCaptureActivity cameraCaptureActivity3 = moreSettingsController.animator.activity;
                    // The activity holds its own timer value and icon, which uses separate
                    // countdown drawables from the list row, and updateTimerState runs after both
                    // are set.
                    cameraCaptureActivity3.timerSeconds = timerSeconds;
                    if (timerSeconds == 3 || timerSeconds == 10) {
                        LumaUtils.timerSeconds = timerSeconds;
                    } else {
                        LumaUtils.timerSeconds = 0;
                    }
                    if (timerSeconds == 3) {
                        cameraCaptureActivity3.timerIcon.setImageResource(R.drawable.ios_icon_countdown_3);
                    } else if (timerSeconds == 10) {
                        cameraCaptureActivity3.timerIcon.setImageResource(R.drawable.ios_icon_countdown_10);
                    } else {
                        cameraCaptureActivity3.timerIcon.setImageResource(R.drawable.ios_icon_countdown_none);
                    }
                    cameraCaptureActivity3.updateTimerState();
                    AnalyticsTracker.trackWithProperties(AnalyticsEvent.TIMER_CLICK, AnalyticsTracker.buildProperties("timer_seconds", timerSeconds));
                }
            } else if (itemId == 6) {
                // Id 6 toggles the level meter with the same steps as the grid, using its own
                // preference key, icons and activity flag.
                boolean wasEnabled = SharedPrefsCache.getBoolean("ai.lm.cam_view", "leveler_enabled", false);
                boolean enabled = !wasEnabled;
                SharedPrefsCache.putBoolean("ai.lm.cam_view", "leveler_enabled", enabled);
                item.iconRes = wasEnabled ? R.drawable.icon_leveler_off : R.drawable.icon_leveler_on;
                moreSettingsController.refreshItems();
                moreSettingsController.adapter.notifyItemChanged(position);
                if (moreSettingsController.animator != null) {
                    CameraCaptureActivity cameraCaptureActivity4 = moreSettingsController.animator.activity;
                    cameraCaptureActivity4.levelerEnabled = enabled;
                    SharedPrefsCache.putBoolean("ai.lm.cam_view", "leveler_enabled", enabled);
                    cameraCaptureActivity4.updateOverlays();
                    AnalyticsTracker.trackWithProperties(AnalyticsEvent.LEVEL_METER_TOGGLE_CLICK, AnalyticsTracker.buildProperties("is_level_meter", enabled));
                }
            } else if (itemId == 7) {
                // Id 7 toggles the camera timestamp; unlike the other toggles it leaves the item's
                // icon as it is, and analytics records the state as 1 or 0.
                boolean wasEnabled = SharedPrefsCache.getBoolean("ai.lm.cam_view", "camera_timestamp_enabled", false);
                boolean enabled = !wasEnabled;
                SharedPrefsCache.putBoolean("ai.lm.cam_view", "camera_timestamp_enabled", enabled);
                moreSettingsController.refreshItems();
                moreSettingsController.adapter.notifyItemChanged(position);
                if (moreSettingsController.animator != null) {
                    moreSettingsController.animator.activity.timestampOverlay.setTimestampEnabled(enabled);
                    AnalyticsTracker.trackWithProperties(AnalyticsEvent.CAMERA_TIMESTAMP_CLICK, AnalyticsTracker.buildProperties("is_camera_timestamp_enable", enabled ? 1 : 0));
                }
            } else if (itemId == 3) {
                // Ids 3 and 4 first collapse this panel, then ask the activity to open panel 2 or
                // 4 respectively and record the entry click.
                moreSettingsController.collapsePanel();
                if (moreSettingsController.animator != null) {
                    CameraCaptureActivity cameraCaptureActivity5 = moreSettingsController.animator.activity;
                    cameraCaptureActivity5.openPanel(2);
                    AnalyticsTracker.track(AnalyticsEvent.COLOR_PANEL_ENTRY_CLICK);
                }
            } else if (itemId == 4) {
                moreSettingsController.collapsePanel();
                if (moreSettingsController.animator != null) {
                    CameraCaptureActivity cameraCaptureActivity6 = moreSettingsController.animator.activity;
                    cameraCaptureActivity6.openPanel(4);
                    AnalyticsTracker.track(AnalyticsEvent.EXPOSURE_PANEL_ENTRY_CLICK);
                }
            } else if (itemId == 5) {
                // Id 5 opens the settings activity; if no activity resolves, the error is logged
                // and a toast is shown instead of the exception propagating.
                moreSettingsController.collapsePanel();
                if (moreSettingsController.animator != null) {
                    Context context = moreSettingsController.animator.activity;
                    AnalyticsTracker.track(AnalyticsEvent.MORE_SETTING_ENTER_CLICK);
                    try {
                        context.startActivity(new Intent(context, LumaQSettingsActivity.class));
                    } catch (ActivityNotFoundException e) {
                        Logger.error("CameraCaptureActivity", "openAppSettingsPage: failed to open settings.", e);
                        ToastUtils.showToast(context, context.getString(R.string.common_open_failed), 0);
                    }
                }
            } else {
                // Any other id is only logged; no setting or view changes.
                Logger.warn("MoreSettingsController", "handleItemClicked: unknown item id=" + itemId);
            }
        }
    }
}
