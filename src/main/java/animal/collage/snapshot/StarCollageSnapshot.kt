/*
 * Holds one star collage: version numbers, the overlay layout, an sRGB theme colour, finger groups
 * of normalized points, avoidance regions and the capture orientation. The class itself accepts
 * any values, and StarCollageCodec enforces the limits.
 */
package animal.collage.snapshot

data class StarCollageSnapshot(
    val strategyVersion: Int,
    val assetCatalogVersion: Int,
    val layoutId: String,
    val theme: CreativeSrgbColor,
    val fingerGroups: List<StarCollageFingerGroup>,
    val avoidanceRegions: List<StarCollageAvoidanceRegion>,
    val captureOrientation: CaptureOrientation,
) : CreativeEntry {
    override fun getData(): CreativeEffectId = CreativeEffectId.STAR_COLLAGE
    /**
     * The strategy version doubles as the entry index, and the codec accepts only 1.
     */
    override fun getIndex(): Int = strategyVersion

    override fun toString(): String =
        "StarCollageSnapshotV1(strategyVersion=$strategyVersion, " +
            "assetCatalogVersion=$assetCatalogVersion, layoutId=$layoutId, " +
            "theme=$theme, fingerGroups=$fingerGroups, avoidanceRegions=$avoidanceRegions, " +
            "captureOrientation=$captureOrientation)"
}
