/*
 * Exposes AbTestEvent's protected attribute and error-code setters through public add methods,
 * each passing its arguments straight to the superclass.
 */
package tracing;

import diagnostics.AbTestEvent;
import diagnostics.TraceAttributes;

/** Builds an event declaration; see AbTestEvent. */
public final class EventSpecBuilder extends AbTestEvent {
    public EventSpecBuilder(String featureId, String operationId) {
        super(featureId, operationId);
    }

    public void addAttribute(String key, TraceAttributes constraint) {
        putAttribute(key, constraint);
    }

    public void addError(String code) {
        addErrorCode(code);
    }
}
