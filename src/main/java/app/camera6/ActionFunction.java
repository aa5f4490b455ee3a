/*
 * Kotlin no-argument function that animates the owning CameraModeSheetController's preview away.
 * The action code fixed at construction decides whether a completion callback is attached.
 */
package app.camera6;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.camera3.CallbackDispatcher;
import app.camera3.CameraModeListener;

public final class ActionFunction implements Function0 {
    public final int action;
    public final CameraModeSheetController owner;

    public ActionFunction(CameraModeSheetController owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    /**
     * Returns Unit.INSTANCE because Function0 callers expect a value. Action 0 passes no callback;
     * any other code wraps the controller's current cameraListener in a CallbackDispatcher.
     */
    public final Object invoke() {
        switch (this.action) {
            case 0:
                this.owner.dismissPreviewAnimated(null);
                return Unit.INSTANCE;
            default: {
                CameraModeSheetController controller = this.owner;
                CameraModeListener listener = controller.cameraListener;
                controller.dismissPreviewAnimated(new CallbackDispatcher(listener, 24));
                return Unit.INSTANCE;
            }
        }
    }
}
