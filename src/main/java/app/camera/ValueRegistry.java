/*
 * Wraps a concurrent string-keyed map; lookup returns null for a null key instead of passing it to
 * ConcurrentHashMap.get, which throws on null keys.
 */
package app.camera;

import java.util.concurrent.ConcurrentHashMap;

public final class ValueRegistry {
    public final ConcurrentHashMap<String, Object> entries;

    public ValueRegistry(int variant) {
        switch (variant) {
            case 1:
                entries = new ConcurrentHashMap<>();
                return;
            default:
                entries = new ConcurrentHashMap<>();
                return;
        }
    }

    public Object lookup(String key) {
        if (key == null) {
            return null;
        }
        return entries.get(key);
    }
}
