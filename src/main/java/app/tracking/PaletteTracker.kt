package app.tracking

import app.collage.RgbColor
import app.collage.StarCollagePaletteSnapshot

/**
 * The palette baseline of the collage scene: the proportions it was set from, their three leading
 * colors, how many samples in a row have differed strongly from it, and the last sample's time.
 */
class PaletteTracker {
    @JvmField
    var lastTimestamp: Double? = null

    @JvmField
    var baseline: DoubleArray? = null

    @JvmField
    var topThree: MutableList<RgbColor> = ArrayList()

    @JvmField
    var changeStreak = 0

    /** The reported palette: [scores], the baseline's leading colors as cards, and whether the scene reset. */
    fun snapshot(scores: DoubleArray, didResetForSceneChange: Boolean): StarCollagePaletteSnapshot =
        StarCollagePaletteSnapshot(scores, topThree.toList(), didResetForSceneChange)
}
