/*
 * Binds a list, two callbacks, an enabled flag and a flags mask so that a composable can later be
 * drawn from just a Composer and an Integer. The constructor used fixes mode: the first sets 0 and
 * routes to AboutComposables.drawLegalSection, the second sets 1 and routes to
 * FeedbackComposables.UploadImageStrip. Both constructors store the same values, only in a
 * different parameter order. invoke casts the Composer argument and forwards the stored values to
 * the chosen function.
 */
package app.relight.debug;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ComposableAdapter implements Function2 {
    public final Function1 onSelect;
    public final boolean enabled;
    public final int flags;

    public final List items;

    /**
     * Only 0 or 1, set by the constructor; any value other than 0 falls to the default branch.
     */
    public final int mode;
    public final Function0 onDismiss;

    public ComposableAdapter(final List items, final Function1 onSelect, final Function0 onDismiss, final boolean enabled, final int flags) {
        this.mode = 0;
        this.items = items;
        this.onSelect = onSelect;
        this.onDismiss = onDismiss;
        this.enabled = enabled;
        this.flags = flags;
    }

    public ComposableAdapter(final List items, final boolean enabled, final Function0 onDismiss, final Function1 onSelect, final int flags) {
        this.mode = 1;
        this.items = items;
        this.enabled = enabled;
        this.onDismiss = onDismiss;
        this.onSelect = onSelect;
        this.flags = flags;
    }

    @Override
    public final Object invoke(final Object composerArg, final Object changedArg) {
        final Composer composer = (Composer) composerArg;
        final int intValue = ((Integer) changedArg).intValue();
        switch (this.mode) {
            case 0:
                // The stored flags get their low bit set and pass through updateChangedFlags
                // before being handed on as the last argument; onDismiss goes in before onSelect
                // here.
                AboutComposables.drawLegalSection(
                    this.items, this.onDismiss, this.onSelect, this.enabled,
                    composer, RecomposeScopeImplKt.updateChangedFlags(this.flags | 1));
                return Unit.INSTANCE;
            default:
                FeedbackComposables.UploadImageStrip(
                    this.items, this.enabled, this.onDismiss, this.onSelect,
                    composer, RecomposeScopeImplKt.updateChangedFlags(this.flags | 1));
                return Unit.INSTANCE;
        }
    }
}
