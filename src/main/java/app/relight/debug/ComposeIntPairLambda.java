/*
 * Restart lambda for SandboxBrowserKt.PreviewMessage: invoke recomposes it with the captured value
 * and ignores the incoming changed count.
 */
package app.relight.debug;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ComposeIntPairLambda implements Function2 {
    public final int value;
    public final int flags;

    public ComposeIntPairLambda(int value, int flags) {
        this.value = value;
        this.flags = flags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        Composer composer = (Composer) composerArg;
        ((Number) changedArg).intValue();
        // Setting bit 0 marks the call as forced; e.g. flags 4 becomes 5 before
        // updateChangedFlags.
        SandboxBrowserKt.PreviewMessage(this.value, composer, RecomposeScopeImplKt.updateChangedFlags(this.flags | 1));
        return Unit.INSTANCE;
    }
}
