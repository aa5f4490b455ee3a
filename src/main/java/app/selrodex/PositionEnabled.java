/*
 * Display state for an entry that should be shown, carrying the parsed position info.
 */
package app.selrodex;

import app.analytics.RelightMaterialQnnRunner;

public final class PositionEnabled implements PositionState {
    public final RelightMaterialQnnRunner info;

    public PositionEnabled(RelightMaterialQnnRunner info) {
        this.info = info;
    }
}
