/*
 * Runs a deferred startup or preview-resize step. With enabled false it finishes startup on the
 * activity; with enabled true it records the pending preview size and applies preview state, but
 * only while previewMode is 1.
 */
package app.camera3;

import ai.ellalin.lumaq.CameraCaptureActivity;

public final class CameraSettingsTask implements Runnable {
    public final CameraCaptureActivity activity;
    public final boolean enabled;
    public final int previewWidth;
    public final int previewHeight;

    public CameraSettingsTask(CameraCaptureActivity cameraCaptureActivity, boolean enabled, int previewWidth, int previewHeight) {
        this.activity = cameraCaptureActivity;
        this.enabled = enabled;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
    }

    @Override // java.lang.Runnable
    public final void run() {
        boolean enabled = this.enabled;
        CameraCaptureActivity cameraCaptureActivity = this.activity;
        if (!enabled) {
            boolean debugEnabled = CameraCaptureActivity.DEBUG_ENABLED;
            cameraCaptureActivity.finishStartup();
            return;
        }
        // Any other preview mode ignores the size and leaves pendingPreviewWidth and
        // pendingPreviewHeight unchanged.
        if (cameraCaptureActivity.previewMode != 1) {
            return;
        }
        cameraCaptureActivity.pendingPreviewWidth = this.previewWidth;
        cameraCaptureActivity.pendingPreviewHeight = this.previewHeight;
        cameraCaptureActivity.applyPreviewState(true);
    }
}
