/*
 * Runnable posted with a mode that picks one deferred view update on a CameraViewHolder. Mode 0
 * resets the colour-temperature label's horizontal offset, mode 1 moves the exposure label over
 * the slider thumb, and any other value retries the horizontal inset layout.
 */
package app.camera6;

import app.util.Logger;

import android.view.View;

public final class DelayedAction implements Runnable {
    public final int mode;
    public final CameraViewHolder owner;

    public DelayedAction(CameraViewHolder cameraViewHolder, int i) {
        this.mode = i;
        this.owner = cameraViewHolder;
    }

    @Override
    public final void run() {
        int i = this.mode;
        CameraViewHolder cameraViewHolder = this.owner;
        switch (i) {
            case 0:
                cameraViewHolder.colorTempValue.setTranslationX(0.0f);
                return;
            case 1:
                cameraViewHolder.exposurePanelValue.setTranslationX(cameraViewHolder.exposureSlider.getThumbCenterOffsetFromCenter());
                return;
            default:
                View view = cameraViewHolder.rootContainer;
                int width = view.getWidth();
                // SystemUiController.applyHorizontalInsets posts this mode when the root width is
                // 0. Here a still-zero width only logs, so the retry never loops.
                if (width <= 0) {
                    Logger.warn("CameraHomeSystemUiController", "applyCoreActionHorizontalInsets: root width is not ready.");
                    return;
                } else {
                    SystemUiController.applyHorizontalInsets(cameraViewHolder, width);
                    return;
                }
        }
    }
}
