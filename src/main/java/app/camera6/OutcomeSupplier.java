/*
 * Supplies a mode-selection event whose outcome string is chosen by kind: 0 committed, 1 rejected,
 * 2 rolled_back.
 */
package app.camera6;

import java.util.function.Supplier;

/** Builds the result payload for one of four selection outcomes. */
public final class OutcomeSupplier implements Supplier {

    public final int kind;
    public final PreviewResult state;

    public OutcomeSupplier(PreviewResult state, int kind) {
        this.kind = kind;
        this.state = state;
    }

    @Override
    public Object get() {
        switch (kind) {
            case 0:
                return CameraModeEvents.modeSelectionEvent("committed", state);
            case 1:
                return CameraModeEvents.modeSelectionEvent("rejected", state);
            case 2:
                return CameraModeEvents.modeSelectionEvent("rolled_back", state);
            // Any other kind, including negatives, falls through to superseded rather than
            // failing.
            default:
                return CameraModeEvents.modeSelectionEvent("superseded", state);
        }
    }
}
