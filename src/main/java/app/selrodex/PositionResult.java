/*
 * Validated response: whether the position is available, its cache ttl and, when available, the
 * parsed position info, with effective time and config id.
 */
package app.selrodex;

import app.analytics.RelightMaterialQnnRunner;

import java.time.Instant;

public final class PositionResult {
    public final boolean available;
    public final int ttlSeconds;
    public final RelightMaterialQnnRunner info;

    public PositionResult(boolean available, int ttlSeconds, RelightMaterialQnnRunner info) {
        this.available = available;
        this.ttlSeconds = ttlSeconds;
        this.info = info;
    }

    /**
     * Enabled only when the result is available, has info, and now is at or after the effective
     * time held in info.contextKey. At exactly that instant it is already enabled.
     */
    public final PositionState stateAt(Instant now) {
        return available && info != null && !now.isBefore((Instant) info.contextKey)
                ? new PositionEnabled(info)
                : PositionHidden.INSTANCE;
    }
}
