/*
 * Maps an analytics event id to the declaration of its "user.operation" trace event. The
 * declaration names each attribute the event may carry and the constraint its value must meet.
 * Free-text attributes get a length cap, and the enumerated ones must come from
 * AnalyticsSanitizer's allowed sets.
 */
package ai.ellalin.lumaq.diagnostics;

import java.util.function.Function;

import diagnostics.AbTestEvent;
import diagnostics.TraceAttributes;

/** kind 0: declares the "user.operation" trace event of an analytics event id. */
public final class DynamicColorMapper implements Function<String, AbTestEvent> {
    public final int kind;

    public DynamicColorMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public AbTestEvent apply(String eventId) {
        // Each call builds a new declaration, so no event object is shared between ids.
        AbTestEvent event = new AbTestEvent("user.operation", eventId);
        event.putAttribute("event_id", TraceAttributes.maxLength(64));
        event.putAttribute("module_id", TraceAttributes.maxLength(64));
        event.putAttribute("page_id", TraceAttributes.maxLength(64));
        // action_kind, trigger and result accept only values from AnalyticsSanitizer's lists, not
        // any bounded string.
        event.putAttribute("action_kind", TraceAttributes.oneOf(AnalyticsSanitizer.ACTION_KINDS));
        event.putAttribute("trigger", TraceAttributes.oneOf(AnalyticsSanitizer.TRIGGERS));
        event.putAttribute("result", TraceAttributes.oneOf(AnalyticsSanitizer.ALLOWED_RESULTS));
        event.putAttribute("error_type", TraceAttributes.maxLength(64));
        event.putAttribute("filter_name", TraceAttributes.maxLength(128));
        event.putAttribute("error_msg", TraceAttributes.maxLength(256));
        return event;
    }
}
