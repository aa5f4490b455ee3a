/*
 * Restart lambda for two SMS login buttons. Because both constructors take the same three types,
 * the parameter order alone picks the mode.
 */
package app.relight.debug;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class ToggleComposeLambda2 implements Function2 {
    public final int mode;
    public final Function0 onClick;
    public final boolean enabled;
    public final Modifier modifier;
    public final int changedFlags;

    /**
     * (Function0, boolean, Modifier) gives mode 1, the circle button, which receives the values in
     * that same order.
     */
    public ToggleComposeLambda2(Function0 onClick, boolean enabled, Modifier modifier, int changedFlags) {
        this.mode = 1;
        this.onClick = onClick;
        this.enabled = enabled;
        this.modifier = modifier;
        this.changedFlags = changedFlags;
    }

    /**
     * (boolean, Function0, Modifier) gives mode 0, the OTP resend button, which receives modifier
     * first, then onClick, then enabled.
     */
    public ToggleComposeLambda2(boolean enabled, Function0 onClick, Modifier modifier, int changedFlags) {
        this.mode = 0;
        this.enabled = enabled;
        this.onClick = onClick;
        this.modifier = modifier;
        this.changedFlags = changedFlags;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Both branches only class-check the Integer, so a null throws NullPointerException before
        // drawing.
        switch (this.mode) {
            case 0:
                ((Integer) obj2).getClass();
                LumaQOtpLoginScreenKt.SmsOtpResendButton(this.modifier, this.onClick, this.enabled, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
            default:
                ((Integer) obj2).getClass();
                SmsLoginScreenKt.SmsCircleButton(this.onClick, this.enabled, this.modifier, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
        }
    }
}
