package telemetry;

import diagnostics.AbTestEvent;

/** Builds an event declaration; see AbTestEvent. */
public final class CodeLocation extends AbTestEvent {
    public CodeLocation(String featureId, String operationId) {
        super(featureId, operationId);
    }
}
