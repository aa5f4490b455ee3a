/*
 * Applies a preview transform matrix to a TextureView. When an active session is required and
 * owner.sessionConfigured is false, it parks a copy in owner.pendingTextureTransform instead of
 * applying it.
 */
package app.camera;

import app.util.Logger;

import android.graphics.Matrix;
import android.view.TextureView;

public final class TextureTransformTask implements Runnable {
    public final CameraController owner;
    public final boolean requireActiveSession;
    public final Matrix matrix;
    public final TextureView textureView;

    public TextureTransformTask(
            CameraController owner,
            boolean requireActiveSession,
            Matrix matrix,
            TextureView textureView) {
        this.owner = owner;
        this.requireActiveSession = requireActiveSession;
        this.matrix = matrix;
        this.textureView = textureView;
    }

    @Override
    public void run() {
        Logger.info("CameraManagerHelper",
                "applyTextureTransform: requireActiveSession=" + requireActiveSession
                        + ", previewSessionConfigured=" + owner.sessionConfigured
                        + ", matrix=" + matrix
                        + ", textureState=" + CameraController.describeTextureView(textureView)
                        + ", previewSize=" + owner.previewSize);
        if (requireActiveSession && !owner.sessionConfigured) {
            // A copy is stored so later changes to the caller's matrix do not alter the deferred
            // one; a newer deferral overwrites an older one.
            owner.pendingTextureTransform = new Matrix(matrix);
            Logger.info("CameraManagerHelper",
                    "applyTextureTransform: defer setTransform until preview session configured, pendingMatrix="
                            + owner.pendingTextureTransform);
            return;
        }
        // Applying directly discards any parked matrix, since this one supersedes it.
        owner.pendingTextureTransform = null;
        Logger.info("CameraManagerHelper",
                "applyTextureTransform: setTransform, matrix=" + matrix
                        + ", textureState=" + CameraController.describeTextureView(textureView)
                        + ", previewSize=" + owner.previewSize);
        textureView.setTransform(matrix);
    }
}
