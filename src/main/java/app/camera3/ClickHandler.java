/*
 * A single click listener whose behaviour is picked by an integer kind; the three generic slots
 * target, state and extra are cast to different types in each branch. Kind 0 queues a
 * creative-entry load on the capture activity, kind 1 places a blocking must-agree dialog over a
 * root layout, kind 2 toggles a settings checkbox whose value is held in a one-element array, and
 * any other kind forwards a photo grid tap. Whoever creates the listener must pair each kind with
 * matching slot types, or the casts in onClick throw ClassCastException.
 */
package app.camera3;

import ai.ellalin.lumaq.CameraCaptureActivity;
import ai.ellalin.lumaq.R;
import ai.ellalin.lumaq.ui.settings.LumaQSettingsActivity;

import analytics.sls.ContractLoader;

import app.album2.PhotoAsset;
import app.album2.PhotoGridViewHolder;
import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsTracker;
import app.camera.creative.CameraOverlayController;
import app.imaging.ImageUtils;
import app.imaging.RelightSupport;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eightbitlab.com.blurview.BlurTarget;

import kotlin.jvm.functions.Function2;

public final class ClickHandler implements View.OnClickListener {
    /**
     * Selects the branch in onClick, and any value other than 0, 1 or 2 falls through to the photo
     * grid branch.
     */
    public final int kind;
    public final Object target;
    public final Object state;
    public final Object extra;

    public ClickHandler(Object target, int kind, Object state, Object extra) {
        this.kind = kind;
        this.target = target;
        this.state = state;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                CameraCaptureActivity self = (CameraCaptureActivity) this.target;
                ContractLoader itemJson = (ContractLoader) this.state;
                CameraOverlayController overlayController = (CameraOverlayController) this.extra;
                // While the pending flag stays set, further taps do nothing, so only one load is
                // queued per entry.
                if (!self.creativeEntryPending) {
                    AnalyticsTracker.track(AnalyticsEvent.CREATIVE_ENTRY_CLICK);
                    if (!self.creativeWarmupDone.get()) {
                        self.creativeWarmup.start();
                    }

                    self.creativeEntryPending = true;
                    // The generation is bumped before the task is queued, and the new value is
                    // handed to the task. For example, generation 4 becomes 5 and the task carries
                    // 5, the same number the activity now holds.
                    long loaderContext = self.creativeGeneration;
                    long nextGeneration = loaderContext + 1L;
                    self.creativeGeneration = nextGeneration;
                    self.creativeExecutor.execute(new TaskRunnable(self, itemJson, nextGeneration, overlayController, 0));
                }

                return;
            }

            case 1: {
                Activity activity = (Activity) this.target;
                FrameLayout root = (FrameLayout) this.state;
                BlurTarget blurTarget = (BlurTarget) this.extra;

                    // The tag acts as a guard: if an overlay with this tag is already inside root,
                    // the tap adds nothing, so repeated taps do not stack dialogs.
                    if (root.findViewWithTag("startup_must_agree_overlay") == null) {
                        FrameLayout blockerBackground = new FrameLayout(activity);
                        blockerBackground.setTag("startup_must_agree_overlay");
                        // As an ARGB color, Integer.MIN_VALUE is half-transparent black. Making
                        // the full-screen blocker clickable lets it take taps so the views beneath
                        // it do not receive them.
                        blockerBackground.setBackgroundColor(Integer.MIN_VALUE);
                        blockerBackground.setClickable(true);

                        LinearLayout dialogContainer = new LinearLayout(activity);
                        dialogContainer.setOrientation(LinearLayout.VERTICAL);
                        dialogContainer.setPadding(RelightSupport.dpToPx(activity, 14), RelightSupport.dpToPx(activity, 25),
                                RelightSupport.dpToPx(activity, 14), RelightSupport.dpToPx(activity, 14));
                        TextView titleView = RelightSupport.createDialogTextView(activity, R.string.startup_personal_info_guide_must_agree_title, true);
                        dialogContainer.addView(titleView);
                        TextView messageView = RelightSupport.createDialogTextView(activity, R.string.startup_personal_info_guide_must_agree_message, false);
                        messageView.setPadding(0, RelightSupport.dpToPx(activity, 12), 0, RelightSupport.dpToPx(activity, 18));
                        dialogContainer.addView(messageView);
                        View confirmButton = RelightSupport.createDialogButton(activity, R.string.common_confirm, true);
                        confirmButton.setOnClickListener(new com.google.android.material.snackbar.a_2(root, blockerBackground, 3));
                        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, RelightSupport.dpToPx(activity, 48));
                        dialogContainer.addView(confirmButton, buttonParams);

                        // The dialog sits inside a blur view with radius 24 built against
                        // blurTarget, and that blur view is 300dp wide and centered in the
                        // blocker.
                        ViewGroup blurView = ImageUtils.createBlurView(activity, blurTarget, 24.0f);
                        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                        blurView.addView(dialogContainer, containerParams);

                        FrameLayout.LayoutParams blurWrapperParams = new FrameLayout.LayoutParams(
                                RelightSupport.dpToPx(activity, 300),
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                Gravity.CENTER
                        );
                        blockerBackground.addView(blurView, blurWrapperParams);

                        // The blocker fills the whole root and covers everything that was added
                        // before it.
                        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT
                        );
                        root.addView(blockerBackground, overlayParams);
                    }

                return;
            }

            case 2: {
                LumaQSettingsActivity self = (LumaQSettingsActivity) this.target;
                    boolean[] newValue = (boolean[]) this.state;
                    ImageView outerCheckbox = (ImageView) this.extra;
                    // The state lives in a one-element array so the listener can flip it in place.
                    // The branch tests the old value, so going from false to true shows the
                    // selected image, and going from true to false clears the image and draws a
                    // bordered outline instead.
                    boolean current = newValue[0];
                    newValue[0] = !current;
                    if (!current) {
                        outerCheckbox.setBackgroundColor(Color.TRANSPARENT);
                        outerCheckbox.setImageResource(R.drawable.checkbox_selected);
                    } else {
                        outerCheckbox.setImageResource(0);
                        int bgColor = Color.TRANSPARENT;
                        // The corner radius is a third of the dialog corner radius, and the border
                        // is 2dp wide in white at alpha 100 of 255.
                        int cornerRadius = self.getPixelSize(R.dimen.common_dialog_corner_radius) / 3;
                        int borderWidth = self.dpToPx(2);
                        int borderColor = Color.argb(100, 255, 255, 255);
                        Drawable roundedBg = LumaQSettingsActivity.createRoundedBackground(bgColor, cornerRadius, borderWidth, borderColor);
                        outerCheckbox.setBackground(roundedBg);
                    }

                return;
            }

            default: {
                PhotoGridViewHolder viewHolder = (PhotoGridViewHolder) this.target;
                PhotoAsset photoAsset = (PhotoAsset) this.state;
                Function2 clickListener = (Function2) this.extra;
                // The tap is forwarded only if the holder is still bound (its position is not
                // NO_POSITION) and its item id still equals the asset's id, so a recycled holder
                // does not report a stale asset.
                int position = viewHolder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    long itemId = viewHolder.getItemId();
                    long expectedId = photoAsset.getId();
                    if (itemId == expectedId) {
                        clickListener.invoke(photoAsset, position);
                    }
                }
            }
        }
    }
}
