/*
 * Restart lambda for the OTP code section. It stores two strings, a long and a Function1, and
 * forwards them with the Composer and changedFlags with bit 0 set.
 */
package app.relight.debug;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class StringLongComposeLambda implements Function2 {
    public final String title;
    public final String subtitle;
    public final long byteCount;
    public final Function1 onAction;
    public final int changedFlags;

    public StringLongComposeLambda(String title, String subtitle, long byteCount, Function1 onAction, int changedFlags) {
        this.title = title;
        this.subtitle = subtitle;
        this.byteCount = byteCount;
        this.onAction = onAction;
        this.changedFlags = changedFlags;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ((Integer) obj2).intValue();
        // The Integer above is only unboxed, so null throws before the section is drawn.
        LumaQOtpLoginScreenKt.SmsOtpCodeSection(this.title, this.subtitle, this.byteCount, this.onAction, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
        return Unit.INSTANCE;
    }
}
