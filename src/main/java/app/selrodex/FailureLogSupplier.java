/*
 * Lazily builds span fields for the resolve task according to kind. Kinds 0 and 1, used for
 * contract and network failures, give a network miss that is unavailable and hidden, with no
 * config id. Kinds 2, 3 and any other value give only the default base fields.
 */
package app.selrodex;

import java.util.function.Supplier;

public final class FailureLogSupplier implements Supplier {
    public final int kind;
    public final CacheKey key;

    public FailureLogSupplier(CacheKey key, int i) {
        this.kind = i;
        this.key = key;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        switch (this.kind) {
            case 0:
                PositionHidden positionHidden = PositionHidden.INSTANCE;
                return PositionEvents.buildFields(this.key, "network", "miss", false, positionHidden, null);
            case 1:
                PositionHidden positionHidden2 = PositionHidden.INSTANCE;
                return PositionEvents.buildFields(this.key, "network", "miss", false, positionHidden2, null);
            case 2:
                return PositionEvents.baseFields(this.key);
            case 3:
                return PositionEvents.baseFields(this.key);
            // Kind 4, passed when the refresh span starts, lands here.
            default:
                return PositionEvents.baseFields(this.key);
        }
    }
}
