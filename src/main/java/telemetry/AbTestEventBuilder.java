/*
 * Fills an AbTestEvent declaration, passing attribute constraints to putAttribute and error codes
 * to addErrorCode.
 */
package telemetry;

import diagnostics.AbTestEvent;
import diagnostics.TraceAttributes;

/** Builds an event declaration; see AbTestEvent. */
public final class AbTestEventBuilder extends AbTestEvent {
    public AbTestEventBuilder(String featureId, String operationId) {
        super(featureId, operationId);
    }

    public void attribute(String key, TraceAttributes constraint) {
        putAttribute(key, constraint);
    }

    public void error(String code) {
        addErrorCode(code);
    }
}
