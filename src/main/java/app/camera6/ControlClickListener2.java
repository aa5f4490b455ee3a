/*
 * Click handler shared by several mode-sheet controls, where the integer given at construction
 * picks the action. Branch 0 closes the mode overlay and branch 1 opens the detail overlay for the
 * selected mode. The remaining branches run the activity's primary or secondary sheet action, but
 * only while the sheet is expanded.
 */
package app.camera6;

import ai.ellalin.lumaq.CameraCaptureActivity;

import android.view.View;

public final class ControlClickListener2 implements View.OnClickListener {
    public final CameraModeSheetController cameraListener;
    /**
     * Any value other than 0, 1 or 2 takes the default branch, which runs the secondary sheet
     * action.
     */
    public final int modeName;

    public ControlClickListener2(CameraModeSheetController cameraModeSheetController, int i) {
        this.modeName = i;
        this.cameraListener = cameraModeSheetController;
    }

    @Override 
    public final void onClick(View view) {
        switch (this.modeName) {
            case 0:
                this.cameraListener.dismissModeOverlay();
                return;
            case 1:
                // The detail overlay opens only when no selection is pending and findSelectedMode
                // returns a mode; otherwise the click does nothing.
                if (this.cameraListener.pendingSelection == null) {
                    CameraModeDefinition findSelectedMode = this.cameraListener.findSelectedMode();
                    if (findSelectedMode != null) {
                        this.cameraListener.showDetailOverlay(findSelectedMode);
                        return;
                    }
                    return;
                }
                return;
            case 2:
                // Clicks count only while the sheet is EXPANDED, and then transient UI is
                // dismissed before the primary action runs.
                if (((PanelState2) this.cameraListener.presentationState.b_4) == PanelState2.EXPANDED) {
                    CameraCaptureActivity activity = this.cameraListener.interactionHandler.activity;
                    boolean z = CameraCaptureActivity.DEBUG;
                    activity.dismissTransientUi();
                    CameraCaptureActivity.onSheetPrimaryAction(activity);
                    return;
                }
                return;
            default:
                if (((PanelState2) this.cameraListener.presentationState.b_4) == PanelState2.EXPANDED) {
                    CameraCaptureActivity activity = this.cameraListener.interactionHandler.activity;
                    boolean z = CameraCaptureActivity.DEBUG;
                    activity.dismissTransientUi();
                    CameraCaptureActivity.onSheetSecondaryAction(activity);
                    return;
                }
                return;
        }
    }
}
