/*
 * Provides one lazily created registry object, along with a static concurrent map and a static
 * list that the first getInstance call creates.
 */
package app.registry;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public final class SharedRegistry {
    public static final ConcurrentHashMap cache = new ConcurrentHashMap();
    public static SharedRegistry instance;
    public static ArrayList entries;

    public static SharedRegistry getInstance() {
        // The entries list stays null until this first call creates it, and the list is assigned
        // before instance.
        if (instance == null) {
            SharedRegistry sharedRegistry = new SharedRegistry();
            entries = new ArrayList<>();
            instance = sharedRegistry;
        }
        return instance;
    }
}
