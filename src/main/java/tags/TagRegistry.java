package tags;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The log tags that components registered when they were created.
 */
public final class TagRegistry {
    public static final Set<String> TAGS = ConcurrentHashMap.newKeySet();

    private TagRegistry() {
    }

    public static void register(String tag) {
        TAGS.add(tag);
    }
}
