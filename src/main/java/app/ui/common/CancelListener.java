/*
 * A dialog cancel listener whose stored callback is run in a way picked by type: type 0 invokes it
 * as a Function0, and any other value runs it as a CleanupRunnable.
 */
package app.ui.common;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;

import app.camera.creative.CleanupRunnable;

public final class CancelListener implements DialogInterface.OnCancelListener {
    public final int type;
    public final Object $callback;

    public CancelListener(Object callback, int type) {
        this.type = type;
        this.$callback = callback;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialog) {
        // The callback's real class must match type, or the cast fails with ClassCastException
        // when the dialog is cancelled.
        switch (this.type) {
            case 0:
                ((Function0) this.$callback).invoke();
                break;
            default:
                ((CleanupRunnable) this.$callback).run();
                break;
        }
    }
}
