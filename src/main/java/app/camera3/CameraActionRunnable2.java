/*
 * Runs one deferred camera action on a CameraCaptureActivity, chosen by the action code, and
 * passes along the source string that asked for it. Codes 0, 1 and 2 open, close and refresh, and
 * any code above 3 also refreshes. Code 3 performs a queued camera permission request after
 * checking that it is still wanted.
 */
package app.camera3;

import ai.ellalin.lumaq.CameraCaptureActivity;

import app.util.Logger;

public final class CameraActionRunnable2 implements Runnable {
    public final int action;
    public final CameraCaptureActivity activity;
    public final String source;

    public CameraActionRunnable2(CameraCaptureActivity activity, String source, int action) {
        this.action = action;
        this.activity = activity;
        this.source = source;
    }

    @Override
    public final void run() {
        int action = this.action;
        String source = this.source;
        CameraCaptureActivity activity = this.activity;
        switch (action) {
            case 0:
                boolean flag = CameraCaptureActivity.initialized;
                activity.openFromSource(source);
                return;
            case 1:
                boolean flag1 = CameraCaptureActivity.initialized;
                activity.closeFromSource(source);
                return;
            case 2:
                boolean flag2 = CameraCaptureActivity.initialized;
                activity.refreshFromSource(source);
                return;
            case 3:
                // Cleared first, so a later request can be queued while this one is handled,
                // whichever branch follows.
                activity.pendingPermissionRequest = null;
                // The conditions are checked again because they may have changed between posting
                // this task and running it; if any fails, the request is logged as aborted and
                // nothing is launched.
                if (activity.isActivityResumed && activity.permissionPromptReady && !activity.hasCameraPermission()) {
                    // Marked in flight before the launch call, so the flag is already set when the
                    // launcher starts.
                    activity.permissionRequestInFlight = true;
                    try {
                        Logger.info("CameraCaptureActivity", "cameraPermissionRequest: launch from user action, source=".concat(source));
                        activity.cameraPermissionLauncher.launch(new String[]{"android.permission.CAMERA"});
                        return;
                    } catch (RuntimeException launchFailure) {
                        Logger.error("CameraCaptureActivity", "cameraPermissionRequest: launcher failed, source=".concat(source), launchFailure);
                        activity.logPermissionAbort("launcher_failed");
                        activity.showPermissionFallback("launcher_failed");
                        return;
                    }
                }
                activity.logPermissionAbort("launch_precondition_changed");
                return;
            default:
                boolean flag4 = CameraCaptureActivity.initialized;
                activity.refreshFromSource(source);
        }
    }
}
