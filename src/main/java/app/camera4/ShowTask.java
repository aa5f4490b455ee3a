/*
 * A runnable for the LUT preview view. Mode 0 clears the renderer's surface and then releases EGL,
 * and any other mode makes the view fully transparent.
 */
package app.camera4;

import ai.ellalin.lumaq.ui.camera.CameraLutPreviewView;

public final class ShowTask implements Runnable {
    public final int mode;
    public final CameraLutPreviewView view;

    public ShowTask(CameraLutPreviewView view, int mode) {
        this.view = view;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                CameraLutPreviewView self = this.view;
                self.renderer.clearSurface();
                self.eglState.releaseEgl();
                return;
            }

            default: {
                this.view.setAlpha(0.0f);
            }
        }
    }
}
