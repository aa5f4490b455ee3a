package app.relight.debug;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Restart lambda for LegalWebFailure. param is the message resource, and the stored flags get
 * bit 0 set to force the call.
 */
public final class ComposeIntLambda implements Function2 {
    public final int param;
    public final Function0 action;
    public final int flags;

    public ComposeIntLambda(int param, int flags, Function0 action) {
        this.param = param;
        this.action = action;
        this.flags = flags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        Composer composer = (Composer) composerArg;
        ((Number) changedArg).intValue();
        LegalDocumentWebComposables.LegalWebFailure(this.param, this.action, composer, RecomposeScopeImplKt.updateChangedFlags(this.flags | 1));
        return Unit.INSTANCE;
    }
}
