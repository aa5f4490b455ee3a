/*
 * Holds one allowed origin in an immutable singleton set; add or remove throws
 * UnsupportedOperationException.
 */
package analytics;

import java.util.Collections;
import java.util.Set;

/**
 * Allowed web origins.
 */
public final class OriginWhitelist {

    public static final Set<String> allowedOrigins =
            Collections.singleton("https://app.example");
}
