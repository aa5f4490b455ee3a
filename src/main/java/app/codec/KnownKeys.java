/*
 * Immutable set of three identifier strings for membership checks.
 */
package app.codec;

import java.util.Set;

import kotlin.collections.SetsKt;

public abstract class KnownKeys {
    public static final Set cmIds = SetsKt.setOf(new String[]{"cm_002", "cm_003", "cm_004"});
}
