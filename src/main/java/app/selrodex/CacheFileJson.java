/*
 * Gson-mapped shape of the on-disk cache file, which the resolve task reads and checks.
 */
package app.selrodex;

public final class CacheFileJson {
    public int schemaVersion;
    public String environment;
    public String locale;
    public long cachedAtMillis;
    public int ttlSeconds;
    public String responseJson;
}
