package ai.ellalin.lumaq.diagnostics;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import diagnostics.AbTestEvent;

/**
 * Rules for tracing analytics events as diagnostics: which event ids are traced, the declaration
 * of each (feature "user.operation", made once per id), and how free-form values are cleaned.
 */
public final class AnalyticsSanitizer {
    /** The operation id pattern of the event store, so every matching id can be declared. */
    public static final Pattern eventIdPattern = AbTestEvent.namePattern;
    public static final Pattern ERROR_CODE_PATTERN = Pattern.compile("^[a-z][a-z0-9_]{0,63}$");
    public static final Set<String> ALLOWED_RESULTS =
            Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList("success", "fail")));
    public static final Set<String> ACTION_KINDS =
            Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList("result", "gesture", "page", "control", "semantic")));
    public static final Set<String> TRIGGERS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "page_exit", "page_enter", "business_result_completed", "drag_end", "tap_completed", "semantic_event")));
    /** Declarations by event id, each made on first use (DynamicColorMapper kind 0). */
    public static final Map<String, AbTestEvent> traceEvents = new ConcurrentHashMap<>();

    private AnalyticsSanitizer() {
    }

    /** The kind of action an event id names, read from its suffix. */
    public static String actionKind(String eventId) {
        if (eventId.endsWith("_result")) {
            return "result";
        }
        if (eventId.endsWith("_drag_end") || eventId.endsWith("_swipe")) {
            return "gesture";
        }
        if (eventId.endsWith("_view") || eventId.endsWith("_show") || eventId.endsWith("_expose")
                || eventId.endsWith("_enter") || "page_leave".equals(eventId)) {
            return "page";
        }
        if (eventId.endsWith("_click")) {
            return "control";
        }
        return "semantic";
    }

    /**
     * The value as one line of at most maxLength characters: control characters become spaces
     * and, in a message, every run of four or more digits becomes "#" (numbers may identify a
     * person). Null, or nothing left after trimming, gives null.
     */
    public static String sanitize(int maxLength, Object value, boolean message) {
        if (value == null) {
            return null;
        }
        String text = value.toString().replaceAll("\\p{Cntrl}+", " ").trim();
        if (message) {
            text = text.replaceAll("\\d{4,}", "#");
        }
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
        }
        return text.isEmpty() ? null : text;
    }
}
