/*
 * Bridges the preview TextureView's surface events to the CameraController. When the texture
 * becomes available, it logs the size and hands a CameraOpenTask to a named background pool. Each
 * presented frame is reported to the controller, and size changes take no action.
 */
package app.camera;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import app.util.Logger;
import app.util.ThreadPools;

/**
 * The preview TextureView's listener: opens the camera once the texture becomes available and
 * reports each presented frame to the raw-style zoom routing.
 */
public final class PreviewCallback implements TextureView.SurfaceTextureListener {
    public final CameraController controller;

    public PreviewCallback(CameraController controller) {
        this.controller = controller;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        CameraController controller = this.controller;
        Logger.info("CameraManagerHelper", "onSurfaceTextureAvailable: width=" + width + ", height=" + height);
        // The controller's lifecycleGeneration is read at this moment and passed into the task
        // together with the size and 0.
        ThreadPools.executeNamed("camera.lifecycle.release",
                new CameraOpenTask(controller, width, height, controller.lifecycleGeneration.get(), 0));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Runs once for every frame the view presents, so the controller's handler is on the
        // per-frame path.
        controller.onRawStyleFramePresented();
    }
}
