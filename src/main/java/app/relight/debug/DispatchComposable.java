/*
 * Holds one no-argument callback and a flags mask and, when invoked with a Composer, draws one of
 * four screens chosen by mode, passing it that callback. Mode values 0, 1 and 2 each map to their
 * own screen; every other value, negative ones included, reaches ProtocolPolicyDebugScreen through
 * the default branch.
 */
package app.relight.debug;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class DispatchComposable implements Function2 {
    public final int mode;
    public final Function0 content;
    public final int flags;

    /**
     * Note the argument order: flags comes first and mode second, unlike the field order.
     */
    public DispatchComposable(final int flags, final int mode, final Function0 content) {
        this.mode = mode;
        this.content = content;
        this.flags = flags;
    }

    @Override
    public final Object invoke(final Object composerArg, final Object changedArg) {
        final int mode = this.mode;
        final Composer composer = (Composer) composerArg;
        final int intValue = ((Integer) changedArg).intValue();
        switch (mode) {
            case 0:
                // Each branch ORs 1 into flags and runs the result through updateChangedFlags
                // before passing it as the last argument.
                SandboxBrowserKt.SandboxBrowserScreen(
                    this.content, composer, RecomposeScopeImplKt.updateChangedFlags(this.flags | 1));
                return Unit.INSTANCE;
            case 1:
                ClearCacheComposablesKt.clearCacheBackupScreen(
                    this.content, composer, RecomposeScopeImplKt.updateChangedFlags(this.flags | 1));
                return Unit.INSTANCE;
            case 2:
                LoginScreenKt.LoginNavigationBar(
                    this.content, composer, RecomposeScopeImplKt.updateChangedFlags(this.flags | 1));
                return Unit.INSTANCE;
            default:
                ProtocolPolicyDebugKt.ProtocolPolicyDebugScreen(
                    this.content, composer, RecomposeScopeImplKt.updateChangedFlags(this.flags | 1));
                return Unit.INSTANCE;
        }
    }
}
