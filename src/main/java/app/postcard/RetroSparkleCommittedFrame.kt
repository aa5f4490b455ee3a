/*
 * Holds a committed sparkle frame: ratio id, mirroring and its stars.
 */
package app.postcard

data class RetroSparkleCommittedFrame(
    val outputRatioId: String,
    val mirrored: Boolean,
    val stars: List<RetroSparkleStar>,
)
