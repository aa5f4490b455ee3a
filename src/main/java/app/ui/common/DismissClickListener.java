/*
 * A click listener that closes a dialog and then runs a follow-up callback.
 */
package app.ui.common;

import android.app.Dialog;
import android.view.View;

import kotlin.jvm.functions.Function0;

public final class DismissClickListener implements View.OnClickListener {
    public final int type;
    public final Dialog $dialog;
    public final Function0 $callback;

    public DismissClickListener(Dialog dialog, Function0 callback, int type) {
        this.type = type;
        this.$dialog = dialog;
        this.$callback = callback;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Every type value does the same thing: dismiss first, then invoke the callback. So the
        // callback always runs after the dialog has started closing, and type changes no behavior
        // here.
        switch (this.type) {
            case 0:
                this.$dialog.dismiss();
                this.$callback.invoke();
                break;
            case 1:
                this.$dialog.dismiss();
                this.$callback.invoke();
                break;
            default:
                this.$dialog.dismiss();
                this.$callback.invoke();
                break;
        }
    }
}
