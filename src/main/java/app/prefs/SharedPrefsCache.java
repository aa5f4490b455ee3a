/*
 * Keeps a process-wide map in front of a SharedPreferences store, so each "section:key" value is
 * served from memory after its first read. Getters check the map first. On a miss they read from
 * prefs only when the key exists there, and cache what they read. When the stored type does not
 * match the getter, they cache the raw stored object and convert it with LumaUtils. Setters write
 * the map before prefs, so while prefs is null, values live only in memory. A value cached before
 * prefs is assigned shadows whatever prefs holds for that key.
 */
package app.prefs;

import android.content.SharedPreferences;

import app.lumaq.support.LumaUtils;

import java.util.concurrent.ConcurrentHashMap;

/*
 * A ConcurrentHashMap read-cache in front of SharedPreferences, so repeated reads return the
 * cached value. Keys are namespaced as "section:key".
 */
public abstract class SharedPrefsCache {
    /**
     * Shared by every getter and setter and keyed by buildKey output. Values must be non-null
     * because ConcurrentHashMap rejects null, so a put of a null String throws here before prefs
     * is touched.
     */
    public static final ConcurrentHashMap<String, Object> cache = new ConcurrentHashMap<>();
    /**
     * Null until code elsewhere assigns it. While it is null, getters return the cached value or
     * the default, and setters update only the cache.
     */
    public static SharedPreferences prefs;

    public static String getString(String section, String key, String def) {
        String k = buildKey(section, key);
        Object cached = cache.get(k);
        if (cached != null) {
            // A cached non-String, such as the Integer 5 stored by putInt, is returned through
            // toString as "5".
            return cached instanceof String ? (String) cached : cached.toString();
        }
        // Missing keys are not cached, so each miss queries prefs again and returns def.
        if (prefs != null && prefs.contains(k)) {
            try {
                String value = prefs.getString(k, def);
                // A null result is returned as def and not cached, since the map cannot hold null.
                if (value == null) return def;
                cache.put(k, value);
                return value;
            } catch (ClassCastException e) {
                // Stored value is not a String => cache its raw representation (no forced cast).
                Object raw = prefs.getAll().get(k);
                // If getAll has no entry for the key, control falls through to return def.
                if (raw != null) {
                    cache.put(k, raw);
                    return raw instanceof String ? (String) raw : raw.toString();
                }
            }
        }
        return def;
    }

    public static boolean getBoolean(String section, String key, boolean def) {
        String k = buildKey(section, key);
        Object cached = cache.get(k);
        // A cached value of any type, including a String from putString, goes through
        // LumaUtils.toBooleanOrDefault rather than a cast.
        if (cached != null) return LumaUtils.toBooleanOrDefault(cached, def);
        if (prefs != null && prefs.contains(k)) {
            try {
                boolean value = prefs.getBoolean(k, def);
                // Autoboxed to Boolean, so later hits take the cached path above.
                cache.put(k, value);
                return value;
            } catch (ClassCastException e) {
                Object raw = prefs.getAll().get(k);
                if (raw != null) {
                    cache.put(k, raw);
                    return LumaUtils.toBooleanOrDefault(raw, def);
                }
            }
        }
        return def;
    }

    public static float getFloat(String key, float def) {
        // The section is fixed to "ai.lm.cam_view", so only floats under that section can be read
        // here.
        String k = buildKey("ai.lm.cam_view", key);
        Object cached = cache.get(k);
        if (cached != null) return LumaUtils.toFloatVal(cached, def);
        if (prefs != null && prefs.contains(k)) {
            try {
                float value = prefs.getFloat(k, def);
                cache.put(k, value);
                return value;
            } catch (ClassCastException e) {
                Object raw = prefs.getAll().get(k);
                if (raw != null) {
                    cache.put(k, raw);
                    return LumaUtils.toFloatVal(raw, def);
                }
            }
        }
        return def;
    }

    /**
     * The default comes first in this signature, unlike getString and getBoolean.
     */
    public static int getInt(int def, String section, String key) {
        String k = buildKey(section, key);
        Object cached = cache.get(k);
        // Cached values are converted with LumaUtils.toIntVal, so a Long or String cached under
        // the same key is not cast directly.
        if (cached != null) return LumaUtils.toIntVal(def, cached);
        if (prefs != null && prefs.contains(k)) {
            try {
                int i = prefs.getInt(k, def);
                cache.put(k, i);
                return i;
            } catch (ClassCastException e) {
                Object raw = prefs.getAll().get(k);
                if (raw != null) {
                    cache.put(k, raw);
                    return LumaUtils.toIntVal(def, raw);
                }
            }
        }
        return def;
    }

    public static long getLong(long def, String section, String key) {
        String k = buildKey(section, key);
        Object cached = cache.get(k);
        // Values cached by putInt come back as Integer and are converted here by
        // LumaUtils.toLongVal.
        if (cached != null) return LumaUtils.toLongVal(def, cached);
        if (prefs != null && prefs.contains(k)) {
            try {
                long value = prefs.getLong(k, def);
                cache.put(k, value);
                return value;
            } catch (ClassCastException e) {
                Object raw = prefs.getAll().get(k);
                if (raw != null) {
                    cache.put(k, raw);
                    return LumaUtils.toLongVal(def, raw);
                }
            }
        }
        return def;
    }

    public static void putString(String section, String key, String value) {
        String k = buildKey(section, key);
        // The cache is written first, so reads see the value at once even though apply below
        // persists it asynchronously.
        cache.put(k, value);
        if (prefs == null) {
            return;
        }
        prefs.edit().putString(k, value).apply();
    }

    public static boolean putStringAndCommit(String section, String key, String value) {
        String k = buildKey(section, key);
        // The cache is updated even when prefs is null or commit fails, so reads return the new
        // value while this returns false.
        cache.put(k, value);
        if (prefs == null) {
            return false;
        }
        // commit writes synchronously and reports whether the write reached storage.
        return prefs.edit().putString(k, value).commit();
    }

    public static void putBoolean(String section, String key, boolean value) {
        String k = buildKey(section, key);
        cache.put(k, value);
        if (prefs == null) {
            return;
        }
        prefs.edit().putBoolean(k, value).apply();
    }

    /**
     * Same order as putStringAndCommit: cache first, then a blocking commit whose result is
     * returned.
     */
    public static boolean putBooleanAndCommit(String section, String key, boolean value) {
        String k = buildKey(section, key);
        cache.put(k, value);
        if (prefs == null) {
            return false;
        }
        return prefs.edit().putBoolean(k, value).commit();
    }

    public static void putInt(int value, String section, String key) {
        String k = buildKey(section, key);
        cache.put(k, value);
        if (prefs == null) {
            return;
        }
        prefs.edit().putInt(k, value).apply();
    }

    public static boolean putIntAndCommit(int value, String section, String key) {
        String k = buildKey(section, key);
        cache.put(k, value);
        if (prefs == null) {
            return false;
        }
        return prefs.edit().putInt(k, value).commit();
    }

    /**
     * No commit variant exists for longs here; the write always goes through apply.
     */
    public static void putLong(long value, String section, String key) {
        String k = buildKey(section, key);
        cache.put(k, value);
        if (prefs == null) {
            return;
        }
        prefs.edit().putLong(k, value).apply();
    }

    /**
     * There is no escaping: buildKey("a:b", "c") and buildKey("a", "b:c") both give "a:b:c" and
     * share one slot.
     */
    public static String buildKey(String scope, String name) {
        return scope + ":" + name;
    }

    /**
     * Only keys in the "relight" section can be removed; the entry is dropped from the cache and
     * from prefs.
     */
    public static void removeRelight(String key) {
        String k = buildKey("relight", key);
        cache.remove(k);
        if (prefs == null) {
            return;
        }
        prefs.edit().remove(k).apply();
    }
}
