package telemetry;

import diagnostics.AbTestEvent;
import diagnostics.TraceAttributes;

/** Builds an event declaration; see AbTestEvent. */
public final class EventSchemaBuilder extends AbTestEvent {
    public EventSchemaBuilder(String featureId, String operationId) {
        super(featureId, operationId);
    }

    public void field(String key, TraceAttributes constraint) {
        putAttribute(key, constraint);
    }

    /** Declares an error code. */
    public void flag(String code) {
        addErrorCode(code);
    }
}
