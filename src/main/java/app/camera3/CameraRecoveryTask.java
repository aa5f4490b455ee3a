/*
 * Runs a deferred preview-recovery step for the capture activity, chosen by kind. Kind 0 passes
 * the generation to the stall handler. Any other kind rebuilds the filtered preview only if the
 * preview is stable, the LUT is ready and the current LUT request still carries the same
 * generation; otherwise it logs the request as stale and does nothing.
 */
package app.camera3;

import ai.ellalin.lumaq.CameraCaptureActivity;

import app.camera4.PreviewLutRequestKey;
import app.util.Logger;

public final class CameraRecoveryTask implements Runnable {
    public final CameraCaptureActivity activity;
    public final int kind;
    public final long generation;

    public CameraRecoveryTask(CameraCaptureActivity cameraCaptureActivity, long generation, int kind) {
        this.kind = kind;
        this.activity = cameraCaptureActivity;
        this.generation = generation;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        CameraCaptureActivity cameraCaptureActivity = this.activity;
        long generation = this.generation;
        switch (kind) {
            case 0:
                boolean debugEnabled = CameraCaptureActivity.DEBUG_ENABLED;
                cameraCaptureActivity.handlePreviewStall(generation);
                break;
            default:
                PreviewLutRequestKey previewLutRequestKey = cameraCaptureActivity.lutRequest;
                // A generation mismatch means a newer LUT request has replaced the one this task
                // was scheduled for, so rebuilding here would render outdated state.
                if (cameraCaptureActivity.previewStable && cameraCaptureActivity.lutReady && previewLutRequestKey != null && previewLutRequestKey.getRequestGeneration() == generation) {
                    Logger.info("CameraCaptureActivity", "realtimePreviewRecovery: rebuild filtered preview, generation=" + generation);
                    cameraCaptureActivity.renderFilteredPreview(cameraCaptureActivity.filterSource, false, true);
                } else {
                    Logger.info("CameraCaptureActivity", "realtimePreviewRecovery: ignore stale request, generation=" + generation);
                }
                break;
        }
    }
}
