/*
 * Runs one of several deferred steps against a capture activity, choosing the step by kind and
 * checking a token that was captured when the task was created. Kind 0 refreshes the filtered
 * preview, but only if the preview is stable and the LUT is ready. Kind 1 releases auto white
 * balance only while the token still matches the completed white-balance generation. Kinds 2 and 3
 * end the capture loading state, and kind 3 does so only while the token is still tracked. Any
 * other kind applies the pending settings entry, but only after checking that the session and
 * capture context are still current.
 */
package app.camera3;

import ai.ellalin.lumaq.CameraCaptureActivity;

import app.camera.CameraController;
import app.camera.Strings;
import app.settings.SettingsEntry;
import app.util.Logger;

public final class CameraCaptureTask implements Runnable {
    public final CameraCaptureActivity activity;
    /**
     * Selects the branch in run; every value other than 0 to 3 falls through to the settings-apply
     * branch.
     */
    public final int kind;
    /**
     * Generation or token value that run compares against activity state to detect stale work;
     * what it is compared with depends on kind.
     */
    public final int token;

    public CameraCaptureTask(CameraCaptureActivity cameraCaptureActivity, int token, int kind) {
        this.kind = kind;
        this.activity = cameraCaptureActivity;
        this.token = token;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        int token = this.token;
        CameraCaptureActivity cameraCaptureActivity = this.activity;
        switch (kind) {
            case 0:
                if (cameraCaptureActivity.previewStable && cameraCaptureActivity.lutReady && cameraCaptureActivity.filterSource != null) {
                    Logger.info("CameraCaptureActivity", "rawStyleZoomRouting: refresh LUT after stable preview, generation=" + token + ", mode=" + cameraCaptureActivity.describeFilterSource(cameraCaptureActivity.filterSource));
                    cameraCaptureActivity.renderFilteredPreview(cameraCaptureActivity.filterSource, false, true);
                }
                break;
            case 1:
                // A token from an older white-balance round no longer matches, so the release is
                // skipped and only logged.
                if (token != cameraCaptureActivity.completedWbGeneration) {
                    Strings.logAppendInt(Strings.buildIntString(token, "ignore stale Auto white-balance preview release: completed=", ", held="), "CameraCaptureActivity", cameraCaptureActivity.completedWbGeneration);
                } else {
                    cameraCaptureActivity.releaseAutoWhiteBalance("stable_auto_sample");
                }
                break;
            case 2:
                boolean debugEnabled = CameraCaptureActivity.DEBUG_ENABLED;
                cameraCaptureActivity.finishCaptureLoading(token);
                break;
            case 3:
                // indexOfKey returns a negative value when the token is absent, so finishing is
                // skipped for tokens that are no longer tracked.
                if (cameraCaptureActivity.thumbnailTokens.indexOfKey(token) >= 0) {
                    Logger.info("CameraCaptureActivity", "captureLoading: final thumbnail ready without scale animation, token=" + token);
                    cameraCaptureActivity.finishCaptureLoading(token);
                }
                break;
            default:
                boolean isDebug = CameraCaptureActivity.DEBUG_ENABLED;
                cameraCaptureActivity.clearPendingSettings();
                SettingsEntry settingsEntry = cameraCaptureActivity.pendingSettingsEntry;
                if (settingsEntry != null) {
                    CameraController cameraController = cameraCaptureActivity.cameraController;
                    if (cameraController != null) {
                        int sessionGeneration = cameraController.sessionGeneration;
                        Object captureKey = settingsEntry.captureKey;
                        String currentCaptureKey = cameraCaptureActivity.currentCaptureKey();
                        // Three staleness checks: the token must equal the controller's current
                        // session generation, must not be below the entry's minToken, and the
                        // entry's captureKey must equal the current key; the String cast throws
                        // ClassCastException for a non-String key and NullPointerException for a
                        // null one.
                        if (token != sessionGeneration || token < settingsEntry.minToken || !((String) captureKey).equals(currentCaptureKey)) {
                            cameraCaptureActivity.abortCapture("session_or_capture_context_changed");
                        } else if (!cameraCaptureActivity.cameraController.isCalibratedSnapshotAllowed(settingsEntry.snapshotId)) {
                            cameraCaptureActivity.scheduleSettingsRetry(settingsEntry.snapshotId);
                        } else {
                            // The field is cleared before applying, so a later run of this task
                            // finds no entry and does not apply the same one again.
                            cameraCaptureActivity.pendingSettingsEntry = null;
                            cameraCaptureActivity.applySettingsEntry(settingsEntry);
                        }
                    }
                }
                break;
        }
    }
}
