/*
 * Immutable value for one cached event record: version, timestamp, source, target, digest and
 * read-only attributes. The boolean constructor instead carries only a clear's outcome, with null
 * strings, zero numbers and an empty map.
 */
package analytics.sls;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CacheEntry {
    public final String digest;
    public final Map<String, ScalarValue> attributes;
    public final String source;
    public final long timestampMillis;
    public final String target;
    public final long version;
    /** Set only by the clear result form below. */
    public final boolean succeeded;

    public CacheEntry(long version, long timestampMillis, String source, String target, String digest, Map<String, ScalarValue> attributes) {
        this.version = version;
        this.timestampMillis = timestampMillis;
        this.source = source;
        this.target = target;
        this.digest = digest;
        // Copying into an insertion-ordered map keeps the caller's order and stops later changes
        // to the caller's map from showing here; a null map throws NullPointerException.
        this.attributes = Collections.unmodifiableMap(new LinkedHashMap(attributes));
        this.succeeded = false;
    }

    /** A clear's result (ClearTask): whether the pending analytics were cleared. */
    public CacheEntry(boolean succeeded) {
        this.version = 0L;
        this.timestampMillis = 0L;
        this.source = null;
        this.target = null;
        this.digest = null;
        this.attributes = Collections.emptyMap();
        this.succeeded = succeeded;
    }
}
