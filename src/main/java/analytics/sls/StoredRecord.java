package analytics.sls;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

// A stored batch record: its header, payload bytes and metadata.
public final class StoredRecord
{
    public final CacheEntry              header;
    public final byte[]                  payload;
    public final Map<String, String>     metadata;   // unmodifiable copy
    public final int                     version;
    /** The payload's size in bytes, as the cache counts it against a file's limit. */
    public final int                     encodedSize;

    public StoredRecord(final CacheEntry header, final byte[] payload,
                        final LinkedHashMap m, final int version)
    {
        this.header   = header;
        this.payload  = payload;
        // A null m throws NullPointerException. The payload array is kept as given, not copied.
        this.metadata = Collections.unmodifiableMap(new LinkedHashMap<>(m)); // detached unmodifiable copy
        this.version  = version;
        this.encodedSize = payload.length;
    }
}
