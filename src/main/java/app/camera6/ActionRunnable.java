/*
 * Runnable that performs one of three sheet-controller steps, chosen by the action code fixed at
 * construction: 0 finishes the dismiss, 1 advances a presenting sheet, and any other value applies
 * pending state.
 */
package app.camera6;

public final class ActionRunnable implements Runnable {
    public final int action;
    public final CameraModeSheetController owner;

    public ActionRunnable(CameraModeSheetController owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    public final void run() {
        switch (this.action) {
            case 0:
                this.owner.finishDismiss();
                return;
            case 1: {
                CameraModeSheetController controller = this.owner;
                io.flutter.plugin.editing.a_2 state = controller.presentationState;
                // Acts only while the state is PRESENTING. The listener gets the state read again
                // after u() runs, so it sees the updated value rather than the one checked here.
                if
                ((PanelState2) state.b_4 == PanelState2.PRESENTING
                ) {
                    state.u();
                    controller.cameraListener.onSheetStateChanged((PanelState2) controller.presentationState.b_4);
                }
                return;
            }
            default:
                this.owner.applyPendingState();
                return;
        }
    }
}
