/*
 * Lazily builds resolve-span fields from a fixed source, cache result and state, taking
 * availability and config info from the result.
 */
package app.selrodex;

import java.util.function.Supplier;

public final class PositionResultLogSupplier implements Supplier {
    public final CacheKey key;
    public final String source;
    public final String cacheResult;
    public final PositionResult result;
    public final PositionState state;

    public PositionResultLogSupplier(CacheKey key, String source, String cacheResult, PositionResult result, PositionState state) {
        this.key = key;
        this.source = source;
        this.cacheResult = cacheResult;
        this.result = result;
        this.state = state;
    }

    @Override
    public final Object get() {
        // result.info is null for an unavailable result, and then buildFields leaves out
        // config_id.
        return PositionEvents.buildFields(key, source, cacheResult, result.available, state, result.info);
    }
}
