/*
 * Wraps a fixed boolean and a one-argument callback as a no-argument action: each invoke hands the
 * callback the negation of the stored value, so the caller supplies the current value and the
 * callback receives the value to switch to.
 */
package app.relight.debug;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class BooleanToggleAction implements Function0 {
    /**
     * Mode selects a branch in invoke, but every branch, including any value outside 0 to 2, does
     * the same thing.
     */
    public final int mode;
    public final Function1 callback;
    public final boolean value;

    public BooleanToggleAction(final int mode, final boolean value, final Function1 callback) {
        this.mode = mode;
        this.callback = callback;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        final int mode = this.mode;
        if (mode != 0) {
            if (mode != 1) {
                if (mode != 2) {
                    // For example, value true calls callback with Boolean.FALSE, then Unit is
                    // returned.
                    final boolean toggled = !this.value;
                    this.callback.invoke(Boolean.valueOf(toggled));
                    return Unit.INSTANCE;
                } else {
                    final boolean toggled3 = !this.value;
                    this.callback.invoke(Boolean.valueOf(toggled3));
                    return Unit.INSTANCE;
                }
            } else {
                final boolean toggled4 = !this.value;
                this.callback.invoke(Boolean.valueOf(toggled4));
                return Unit.INSTANCE;
            }
        } else {
            final boolean toggled5 = !this.value;
            this.callback.invoke(Boolean.valueOf(toggled5));
            return Unit.INSTANCE;
        }
    }
}
