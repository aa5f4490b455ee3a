/*
 * Carries per-color pixel counts, their proportions and the three most frequent colors.
 */
package app.collage

data class StarCollagePaletteAnalysis(
    val counts: IntArray,
    val proportions: DoubleArray,
    val topThree: List<RgbColor>
)
