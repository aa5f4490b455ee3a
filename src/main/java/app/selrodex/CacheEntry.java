/*
 * Immutable record of one resolved result, with its cache time and TTL. The resolve task fills
 * configId with the response text. Expiry is cachedAtMillis plus ttlSeconds times 1000.
 */
package app.selrodex;

public final class CacheEntry {
    public final String configId;
    public final long cachedAtMillis;
    public final int ttlSeconds;
    public final CacheKey key;
    public final PositionResult result;

    public CacheEntry(String configId, long cachedAtMillis, int ttlSeconds, CacheKey key, PositionResult result) {
        this.configId = configId;
        this.cachedAtMillis = cachedAtMillis;
        this.ttlSeconds = ttlSeconds;
        this.key = key;
        this.result = result;
    }
}
