/*
 * attr and failure pass straight to AbTestEvent's putAttribute and addErrorCode, adding
 * constraints and error codes to the declaration.
 */
package telemetry;

import diagnostics.AbTestEvent;
import diagnostics.TraceAttributes;

/** Builds an event declaration; see AbTestEvent. */
public final class EventBuilder extends AbTestEvent {
    public EventBuilder(String featureId, String operationId) {
        super(featureId, operationId);
    }

    public void attr(String key, TraceAttributes constraint) {
        putAttribute(key, constraint);
    }

    public void failure(String code) {
        addErrorCode(code);
    }
}
