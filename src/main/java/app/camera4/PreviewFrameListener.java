/*
 * Passes SurfaceTexture frame callbacks on to the LUT renderer only while the renderer's current
 * frame still has the generation this listener was created with. It then sets the frame-available
 * flag and asks the preview view to render. Callbacks arriving for an older generation are
 * ignored.
 */
package app.camera4;

import ai.ellalin.lumaq.ui.camera.CameraLutPreviewView;

import android.graphics.SurfaceTexture;

public final class PreviewFrameListener implements SurfaceTexture.OnFrameAvailableListener {
    public final CameraLutRenderer owner;
    public final long token;
    public final CameraLutPreviewView view;

    public PreviewFrameListener(CameraLutRenderer cameraLutRenderer, long token, CameraLutPreviewView cameraLutPreviewView) {
        this.owner = cameraLutRenderer;
        this.token = token;
        this.view = cameraLutPreviewView;
    }

    @Override
    public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
        CameraLutRenderer cameraLutRenderer = this.owner;
        if (cameraLutRenderer.currentFrame != null && cameraLutRenderer.currentFrame.generation == this.token) {
            cameraLutRenderer.frameAvailable.set(true);
            this.view.scheduleRender();
        }
    }
}
