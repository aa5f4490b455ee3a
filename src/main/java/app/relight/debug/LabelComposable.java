/*
 * Stores a label, a float weight, a long color, a click callback and a flags mask, and on invoke
 * draws LoginSections.loginSecondaryActionButton with them, using the Composer it is given.
 */
package app.relight.debug;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class LabelComposable implements Function2 {
    public final String label;
    public final float weight;
    public final long color;
    public final Function0 onClick;
    public final int flags;

    public LabelComposable(final String label, final float weight, final long color, final Function0 onClick, final int flags) {
        this.label = label;
        this.weight = weight;
        this.color = color;
        this.onClick = onClick;
        this.flags = flags;
    }

    @Override
    public final Object invoke(final Object composerArg, final Object changedArg) {
        final Composer composer = (Composer) composerArg;
        final int intValue = ((Integer) changedArg).intValue();
        // The flags are ORed with 1 and then passed through updateChangedFlags, so the low bit is
        // always set before that adjustment.
        LoginSections.loginSecondaryActionButton(
            this.label, this.weight, this.color, this.onClick, composer,
            RecomposeScopeImplKt.updateChangedFlags(this.flags | 1));
        return Unit.INSTANCE;
    }
}
