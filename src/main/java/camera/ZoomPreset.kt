package camera

/**
 * factor is a Float multiplier; the focal length is in whole millimetres.
 */
data class ZoomPreset(
    val factor: Float,
    val focalLengthMm: Int,
    val source: FocalMode,
    val lensKey: String,
)
