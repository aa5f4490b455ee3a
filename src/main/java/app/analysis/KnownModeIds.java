/*
 * Holds a fixed set of three supported mode ids, built once at class load.
 */
package app.analysis;

import java.util.Set;

import kotlin.collections.SetsKt;

public abstract class KnownModeIds {
    public static final Set supportedKeys;

    static {
        supportedKeys = SetsKt.setOf(new String[]{"cm_002", "cm_003", "cm_004"});
    }
}
