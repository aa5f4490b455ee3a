package app.collage

/**
 * didResetForSceneChange is passed as true only when the controller has replaced its baseline.
 */
data class StarCollagePaletteSnapshot(
    val scores: DoubleArray,
    val cards: List<RgbColor>,
    val didResetForSceneChange: Boolean
)
