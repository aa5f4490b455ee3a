package animal.collage.snapshot

/** One finger group of a star collage snapshot: its points in normalized preview space. */
data class StarCollageFingerGroup(val points: List<CreativeNormalizedPoint>)
