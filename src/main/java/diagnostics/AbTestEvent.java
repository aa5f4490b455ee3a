package diagnostics;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Declares one diagnostic event: its feature id ("platform.push"), its operation id ("register"),
 * the attributes it may carry with their constraints, and the error codes it may end with. Built
 * with putAttribute and addErrorCode, then frozen by the copy constructor.
 */
public class AbTestEvent {
    /** Feature ids: lower-case dot-separated segments. */
    public static final Pattern pattern = DiagnosticStore.FEATURE_ID_PATTERN;
    /** Operation ids, attribute keys and error codes. */
    public static final Pattern namePattern = DiagnosticStore.OPERATION_ID_PATTERN;
    public static final Pattern NAME_PATTERN = namePattern;
    /** Attribute keys that would read as the event's own fields. */
    public static final Set<String> RESERVED_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "trace_id", "report_id", "journey_id", "journey_sequence", "feature_id", "operation_id",
            "event_state", "error_code", "event_time", "duration_ms", "retry_index", "sanitizer_version")));

    public final String featureId;
    public final String operationId;
    public Map<String, TraceAttributes> attributes = new LinkedHashMap<>();
    public Set<String> errorTypes = new LinkedHashSet<>();

    public AbTestEvent(String featureId, String operationId) {
        if (!pattern.matcher(featureId).matches() || !namePattern.matcher(operationId).matches()) {
            throw new IllegalArgumentException("invalid event id: " + featureId + "/" + operationId);
        }
        this.featureId = featureId;
        this.operationId = operationId;
    }

    /** An unmodifiable copy of the given declaration. */
    public AbTestEvent(AbTestEvent source) {
        this.featureId = source.featureId;
        this.operationId = source.operationId;
        this.attributes = Collections.unmodifiableMap(new LinkedHashMap<>(source.attributes));
        this.errorTypes = Collections.unmodifiableSet(new LinkedHashSet<>(source.errorTypes));
    }

    /** For classes that share this type without declaring an event. */
    protected AbTestEvent() {
        this.featureId = null;
        this.operationId = null;
    }

    public static boolean isReservedKey(String key) {
        return RESERVED_KEYS.contains(key);
    }

    public AbTestEvent putAttribute(String key, TraceAttributes constraint) {
        if (!namePattern.matcher(key).matches() || isReservedKey(key)) {
            throw new IllegalArgumentException("invalid attribute key: " + key);
        }
        attributes.put(key, constraint);
        return this;
    }

    public AbTestEvent addErrorCode(String code) {
        if (!namePattern.matcher(code).matches()) {
            throw new IllegalArgumentException("invalid error code: " + code);
        }
        errorTypes.add(code);
        return this;
    }
}
