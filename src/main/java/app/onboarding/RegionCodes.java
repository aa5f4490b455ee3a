/*
 * Holds two constant sets of three region codes each, meant for membership checks.
 */
package app.onboarding;

import java.util.Set;

import kotlin.collections.SetsKt;

public abstract class RegionCodes {
    public static final Set<String> simplifiedChinaRegions = SetsKt.setOf("CN", "SG", "MY");
    public static final Set<String> traditionalChinaRegions = SetsKt.setOf("TW", "HK", "MO");
}
