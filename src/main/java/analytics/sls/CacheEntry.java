package analytics.sls;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CacheEntry {
    public final String digest;
    public final Map attributes;
    public final String source;
    public final long timestampMillis;
    public final String target;
    public final long version;

    public CacheEntry(long version, long timestampMillis, String source, String target, String digest, LinkedHashMap attributes) {
        this.version = version;
        this.timestampMillis = timestampMillis;
        this.source = source;
        this.target = target;
        this.digest = digest;
        // The copy keeps insertion order and ignores later changes to the caller's map; a null map
        // throws.
        this.attributes = Collections.unmodifiableMap(new LinkedHashMap(attributes));
    }
}
