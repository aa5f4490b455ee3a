/*
 * Acts as a one-shot pre-draw hook on the permission prompt view. On its first pre-draw it
 * unregisters the listener held by the activity, clears that reference, and posts a follow-up
 * runnable (kind 3) that carries the prompt text to the prompt view.
 */
package app.camera3;

import ai.ellalin.lumaq.CameraCaptureActivity;
import ai.ellalin.lumaq.ui.widgets.CameraPermissionPromptView;

import android.view.ViewTreeObserver;

public final class CameraPreviewPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final CameraCaptureActivity activity;
    public final CameraPermissionPromptView permissionPrompt;
    public final String promptText;

    public CameraPreviewPreDrawListener(CameraCaptureActivity cameraCaptureActivity, CameraPermissionPromptView cameraPermissionPromptView, String str) {
        this.activity = cameraCaptureActivity;
        this.permissionPrompt = cameraPermissionPromptView;
        this.promptText = str;
    }

    @Override // android.view.ViewTreeObserver.OnPreDrawListener
    public final boolean onPreDraw() {
        boolean debugEnabled = CameraCaptureActivity.DEBUG_ENABLED;
        CameraPermissionPromptView cameraPermissionPromptView = this.permissionPrompt;
        ViewTreeObserver viewTreeObserver = cameraPermissionPromptView.getViewTreeObserver();
        CameraCaptureActivity cameraCaptureActivity = this.activity;
        // removeOnPreDrawListener may only be called on a live observer, and the activity field
        // may already be null, so both are checked first.
        if (viewTreeObserver.isAlive() && cameraCaptureActivity.preDrawListener != null) {
            viewTreeObserver.removeOnPreDrawListener(cameraCaptureActivity.preDrawListener);
        }
        cameraCaptureActivity.preDrawListener = null;
        // The posted runnable is also stored in pendingPostAction, so the activity keeps a
        // reference to it; returning true lets the current frame draw.
        cameraPermissionPromptView.post(cameraCaptureActivity.pendingPostAction = new CameraActionRunnable2(this.activity, this.promptText, 3));
        return true;
    }
}
