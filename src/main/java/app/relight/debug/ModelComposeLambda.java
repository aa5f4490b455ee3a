/*
 * Restart lambda that redraws the login conflict dialog from a stored state, a click callback and
 * a change callback. invoke takes the Composer and an Integer it only unboxes. Every mode value
 * leads to the same LoginConflictDialog call, with the lowest flag bit set.
 */
package app.relight.debug;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ModelComposeLambda implements Function2 {
    public final int mode;
    public final LoginConflictDialogState model;
    public final Function0 onClick;
    public final Function1 onChange;
    public final int changedFlags;

    public ModelComposeLambda(LoginConflictDialogState model, Function0 onClick, Function1 onChange, int changedFlags, int mode) {
        // The mode comes straight from the caller rather than being fixed per constructor; the
        // switch has a case 0 and a default.
        this.mode = mode;
        this.model = model;
        this.onClick = onClick;
        this.onChange = onChange;
        this.changedFlags = changedFlags;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Integer) obj2).intValue();
        // Unboxing the Integer above throws NullPointerException on null before anything is drawn.
        switch (this.mode) {
            case 0:
                LoginAgreementDialogsKt.LoginConflictDialog(model, onClick, onChange, composer, RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1));
                return Unit.INSTANCE;
            default:
                LoginAgreementDialogsKt.LoginConflictDialog(model, onClick, onChange, composer, RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1));
                return Unit.INSTANCE;
        }
    }
}
