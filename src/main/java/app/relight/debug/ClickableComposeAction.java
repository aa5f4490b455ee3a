/*
 * Restart lambda that redraws SmsLoginScreenKt.CaptchaFailureToast with the index, click callback
 * and modifier captured when it was built. Compose calls invoke with a Composer and an Integer.
 * Both switch branches make the identical call, so the action value makes no difference.
 */
package app.relight.debug;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class ClickableComposeAction implements Function2 {
    public final int action;
    public final int index;
    public final Function0 onClick;
    public final Modifier modifier;
    public final int changeFlags;

    public ClickableComposeAction(int i, Function0 function0, Modifier modifier, int i2, int i3) {
        this.action = i3;
        this.index = i;
        this.onClick = function0;
        this.modifier = modifier;
        this.changeFlags = i2;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        int i = this.action;
        Composer composer = (Composer) obj;
        ((Integer) obj2).getClass();
        switch (i) {
            case 0:
                // OR-ing 1 into the saved flags sets the lowest bit, which Compose reads as
                // force-recompose, before updateChangedFlags converts them. The replayed call
                // therefore runs with its old arguments instead of being skipped.
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changeFlags | 1);
                SmsLoginScreenKt.CaptchaFailureToast(this.index, this.onClick, this.modifier, composer, updateChangedFlags);
                return Unit.INSTANCE;
            default:
                int updateChangedFlags2 = RecomposeScopeImplKt.updateChangedFlags(this.changeFlags | 1);
                SmsLoginScreenKt.CaptchaFailureToast(this.index, this.onClick, this.modifier, composer, updateChangedFlags2);
                return Unit.INSTANCE;
        }
    }
}
