/*
 * Captures a title, a long color, a click callback and a flags mask, then on invoke draws
 * RelightDebugComposables.textAction with them and the given Composer, returning Unit.
 */
package app.relight.debug;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class TitledComposable implements Function2 {
    public final String title;
    public final long color;
    public final Function0 onClick;
    public final int flags;

    public TitledComposable(final String title, final long color, final Function0 onClick, final int flags) {
        this.title = title;
        this.color = color;
        this.onClick = onClick;
        this.flags = flags;
    }

    @Override
    public final Object invoke(final Object composerArg, final Object changedArg) {
        final Composer composer = (Composer) composerArg;
        final int intValue = ((Integer) changedArg).intValue();
        // The stored flags are ORed with 1 and then adjusted by updateChangedFlags before being
        // passed as the last argument.
        RelightDebugComposables.textAction(
            this.title, this.color, this.onClick, composer,
            RecomposeScopeImplKt.updateChangedFlags(this.flags | 1));
        return Unit.INSTANCE;
    }
}
