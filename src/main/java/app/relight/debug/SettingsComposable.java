/*
 * Captures everything RelightDebugComposables.importScreen needs besides the Composer: a list, an
 * expanded flag, a label, two no-argument callbacks, two one-argument callbacks and a flags mask.
 * invoke casts the Composer argument, forwards the stored values in constructor order and returns
 * Unit.
 */
package app.relight.debug;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class SettingsComposable implements Function2 {
    public final List items;
    public final boolean expanded;
    public final String label;
    public final Function0 onPrimary;
    public final Function0 onSecondary;
    public final Function1 onFirstChange;
    public final Function1 onSecondChange;
    public final int flags;

    public SettingsComposable(final List items, final boolean expanded, final String label, final Function0 onPrimary, final Function0 onSecondary, final Function1 onFirstChange, final Function1 onSecondChange, final int flags) {
        this.items = items;
        this.expanded = expanded;
        this.label = label;
        this.onPrimary = onPrimary;
        this.onSecondary = onSecondary;
        this.onFirstChange = onFirstChange;
        this.onSecondChange = onSecondChange;
        this.flags = flags;
    }

    @Override
    public final Object invoke(final Object composerArg, final Object changedArg) {
        final Composer composer = (Composer) composerArg;
        final int intValue = ((Integer) changedArg).intValue();
        // The argument order must match importScreen, with onPrimary before onSecondary and
        // onFirstChange before onSecondChange; swapping these same-typed callbacks would still
        // compile but would wire the wrong handlers. The flags gain their low bit before
        // updateChangedFlags.
        RelightDebugComposables.importScreen(
            this.items, this.expanded, this.label, this.onPrimary, this.onSecondary,
            this.onFirstChange, this.onSecondChange, composer,
            RecomposeScopeImplKt.updateChangedFlags(this.flags | 1));
        return Unit.INSTANCE;
    }
}
