/*
 * Builds refresh-span fields for a network result that was handed to the cache write-back.
 */
package app.selrodex;

import app.analytics.RelightMaterialQnnRunner;

import java.util.function.Supplier;

public final class NetworkResultLogSupplier implements Supplier {
    public final CacheKey key;
    public final boolean[] storedFlag;
    public final PositionResult result;
    public final PositionState state;

    public NetworkResultLogSupplier(CacheKey key, boolean[] storedFlag, PositionResult result, PositionState state) {
        this.key = key;
        this.storedFlag = storedFlag;
        this.result = result;
        this.state = state;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        // storedFlag is read when get runs, not at construction, so it reports the write outcome
        // as it stands when the span asks for its fields. A flag still false gives write_failed.
        String cacheResult = this.storedFlag[0] ? "stored" : "write_failed";
        boolean available = this.result.available;
        RelightMaterialQnnRunner info = this.result.info;
        return PositionEvents.buildFields(this.key, "network", cacheResult, available, this.state, info);
    }
}
