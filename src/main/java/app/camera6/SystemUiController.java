/*
 * Adjusts camera-screen layout and system bars. applyHorizontalInsets derives one margin from the
 * root width and the shutter and gallery button widths. It sets that margin as the gallery preview
 * container's end margin and the camera mode button's start margin, and reposts itself through
 * DelayedAction if the root is not yet measured. configureSystemBars sets the window's system-bar
 * appearance and behavior and hides the navigation bar.
 */
package app.camera6;

import ai.ellalin.lumaq.CameraCaptureActivity;
import app.util.Logger;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public abstract class SystemUiController {
    public static void applyHorizontalInsets(CameraViewHolder cameraViewHolder, int i) {
        int i2;
        int i3;
        View view = cameraViewHolder.rootContainer;
        if (i <= 0) {
            // DelayedAction with mode 2 re-reads the root width after layout and calls back here
            // only if it is then positive, so there is at most one retry.
            view.post(new DelayedAction(cameraViewHolder, 2));
            return;
        }
        View view2 = cameraViewHolder.shutterButton;
        // A button's width comes from its measured size, else from a positive layout width, else
        // 0. MATCH_PARENT and WRAP_CONTENT are negative, so they count as 0.
        if (view2 == null) {
            i2 = 0;
        } else if (view2.getWidth() > 0) {
            i2 = view2.getWidth();
        } else {
            ViewGroup.LayoutParams layoutParams = view2.getLayoutParams();
            i2 = (layoutParams == null || layoutParams.width <= 0) ? 0 : layoutParams.width;
        }
        View view3 = cameraViewHolder.galleryButton;
        if (view3 == null) {
            i3 = 0;
        } else if (view3.getWidth() > 0) {
            i3 = view3.getWidth();
        } else {
            ViewGroup.LayoutParams layoutParams2 = view3.getLayoutParams();
            i3 = (layoutParams2 == null || layoutParams2.width <= 0) ? 0 : layoutParams2.width;
        }
        // Caps the margin at 44dp.
        int round = Math.round(view.getResources().getDisplayMetrics().density * 44);
        // The margin is half the space beside the shutter, less the gallery button width and 32dp,
        // clamped to 0–44dp. At density 2 with root 1080, shutter 200 and gallery 120, this gives
        // 440 − 120 − 64 = 256, capped to 88. With root 600 it gives 200 − 184 = 16.
        int min = Math.max(0, Math.min(round, ((i - i2) / 2) - i3 - Math.round(view.getResources().getDisplayMetrics().density * 32)));
        View view4 = cameraViewHolder.galleryPreviewContainer;
        if (view4 == null) {
            Logger.warn("CameraHomeSystemUiController", "applyGalleryEndMargin: galleryButton is null.");
        } else {
            ViewGroup.LayoutParams layoutParams3 = view4.getLayoutParams();
            if (!(layoutParams3 instanceof ConstraintLayout.LayoutParams)) {
                Logger.warn("CameraHomeSystemUiController", "applyGalleryEndMargin: layout params are not ConstraintLayout.LayoutParams.");
            } else {
                ConstraintLayout.LayoutParams layoutParams4 = (ConstraintLayout.LayoutParams) layoutParams3;
                // The params are written and layout requested only when the margin has changed, so
                // repeated calls cause no extra layout passes.
                if (layoutParams4.getMarginEnd() != min) {
                    layoutParams4.setMarginEnd(min);
                    view4.setLayoutParams(layoutParams4);
                    view4.requestLayout();
                }
            }
        }
        View view5 = cameraViewHolder.cameraModeButton;
        // A missing mode button, or one without ConstraintLayout params, only logs; the gallery
        // margin set above still stands.
        if (view5 == null) {
            Logger.warn("CameraHomeSystemUiController", "applyCameraModeStartMargin: cameraModeButton is null.");
            return;
        }
        ViewGroup.LayoutParams layoutParams5 = view5.getLayoutParams();
        if (!(layoutParams5 instanceof ConstraintLayout.LayoutParams)) {
            Logger.warn("CameraHomeSystemUiController", "applyCameraModeStartMargin: layout params are not ConstraintLayout.LayoutParams.");
            return;
        }
        ConstraintLayout.LayoutParams layoutParams6 = (ConstraintLayout.LayoutParams) layoutParams5;
        if (layoutParams6.getMarginStart() == min) {
            return;
        }
        layoutParams6.setMarginStart(min);
        view5.setLayoutParams(layoutParams6);
        view5.requestLayout();
    }

    public static void configureSystemBars(CameraCaptureActivity cameraCaptureActivity) {
        Window window = cameraCaptureActivity.getWindow();
        WindowInsetsControllerCompat windowInsetsControllerCompat = new WindowInsetsControllerCompat(window, window.getDecorView());
        // Turning light appearance off on both bars gives them light-coloured icons.
        windowInsetsControllerCompat.setAppearanceLightStatusBars(false);
        windowInsetsControllerCompat.setAppearanceLightNavigationBars(false);
        windowInsetsControllerCompat.setSystemBarsBehavior(2);
        windowInsetsControllerCompat.hide(WindowInsetsCompat.Type.navigationBars());
        window.getDecorView().setSystemUiVisibility(4866);
    }
}
