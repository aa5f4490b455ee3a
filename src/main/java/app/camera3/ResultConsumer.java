/*
 * A consumer whose kind picks how an accepted value is handled. Kind 0 takes a creative effect and
 * posts it to the activity's UI thread, wrapped in a DispatchTask of mode 4.
 */
package app.camera3;

import ai.ellalin.lumaq.CameraCaptureActivity;

import app.camera2.CameraCreativeEffectV3;

import java.util.function.Consumer;

public final class ResultConsumer implements Consumer {
    public final int kind;
    public final CameraCaptureActivity activity;

    public ResultConsumer(CameraCaptureActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void accept(Object value) {
        switch (this.kind) {
            case 0: {
                // The value must be a CameraCreativeEffectV3, or the cast throws.
                CameraCreativeEffectV3 effect = (CameraCreativeEffectV3) value;
                // The effect is applied through runOnUiThread, so the task touches views on the
                // main thread.
                this.activity.runOnUiThread(new DispatchTask(this.activity, effect, 4));
                return;
            }
            default: {
                Integer packId = (Integer) value;
            }
        }
    }
}
