package app.bridge;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The web analytics bridge's event format. */
public final class BridgeResults {
    /** The only top-level fields an event may carry. */
    public static final Set<String> allowedFields = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "schema_version", "event_id", "module_name", "page_name", "trigger", "properties")));
}
