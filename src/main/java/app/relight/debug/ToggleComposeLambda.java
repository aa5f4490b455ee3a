/*
 * Restart lambda for SmsLoginScreenKt.SmsLoginFormSection: it captures the label, four booleans,
 * one Function1 and two Function0 callbacks plus the flags, and on invoke passes them back in the
 * order they were captured.
 */
package app.relight.debug;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ToggleComposeLambda implements Function2 {
    public final String label;
    public final boolean checked;
    public final boolean enabled;
    public final boolean visible;
    public final boolean expanded;
    public final Function1 onValueChange;
    public final Function0 onPrimaryClick;
    public final Function0 onSecondaryClick;
    public final int flags;

    /**
     * Arguments are stored unchanged; their order must match SmsLoginFormSection's parameters,
     * since invoke replays the same order.
     */
    public ToggleComposeLambda(String label, boolean checked, boolean enabled, boolean visible, boolean expanded, Function1 onValueChange, Function0 onPrimaryClick, Function0 onSecondaryClick, int flags) {
        this.label = label;
        this.checked = checked;
        this.enabled = enabled;
        this.visible = visible;
        this.expanded = expanded;
        this.onValueChange = onValueChange;
        this.onPrimaryClick = onPrimaryClick;
        this.onSecondaryClick = onSecondaryClick;
        this.flags = flags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        Composer composer = (Composer) composerArg;
        ((Number) changedArg).getClass();
        // Bit 0 forces the call; e.g. flags 0 becomes 1 before updateChangedFlags.
        SmsLoginScreenKt.SmsLoginFormSection(this.label, this.checked, this.enabled, this.visible, this.expanded, this.onValueChange, this.onPrimaryClick, this.onSecondaryClick, composer, RecomposeScopeImplKt.updateChangedFlags(this.flags | 1));
        return Unit.INSTANCE;
    }
}
