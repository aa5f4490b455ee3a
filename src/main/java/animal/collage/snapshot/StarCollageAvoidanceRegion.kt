package animal.collage.snapshot

/** An elliptical region the stars keep clear of, in normalized preview space. */
data class StarCollageAvoidanceRegion(
    val center: CreativeNormalizedPoint,
    val radiusX: Double,
    val radiusY: Double,
)
