package app.analytics;

import diagnostics.AbTestEvent;
import diagnostics.TraceAttributes;

/** Builds an event declaration; see AbTestEvent. */
public final class EventSchemaBuilder extends AbTestEvent {
    public EventSchemaBuilder(String featureId, String operationId) {
        super(featureId, operationId);
    }

    public void stringProp(String key, TraceAttributes constraint) {
        putAttribute(key, constraint);
    }

    /** Declares an error code the span may fail with. */
    public void span(String code) {
        addErrorCode(code);
    }
}
