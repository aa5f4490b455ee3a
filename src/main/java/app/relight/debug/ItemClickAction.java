/*
 * Captures one local entry and a one-argument callback; invoke passes the entry to the callback
 * and returns Unit.
 */
package app.relight.debug;

import app.relight.RelightDebugLocalEntry;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ItemClickAction implements Function0 {
    public final RelightDebugLocalEntry item;

    public final int mode;
    public final Function1 local;

    /**
     * The entry arrives as the parameter named remove and is stored in item; mode is stored, but
     * both branches in invoke act alike.
     */
    public ItemClickAction(final Function1 local, final RelightDebugLocalEntry remove, final int mode) {
        this.mode = mode;
        this.local = local;
        this.item = remove;
    }

    @Override
    public final Object invoke() {
        if (this.mode != 0) {
            this.local.invoke(this.item);
        } else {
            this.local.invoke(this.item);
        }
        return Unit.INSTANCE;
    }
}
