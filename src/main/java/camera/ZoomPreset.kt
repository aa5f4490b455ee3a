/*
 * Value holder for one zoom preset; factor and source are plain Java fields.
 */
package camera

data class ZoomPreset(
    @JvmField
    val factor: Float,
    val focalLengthMm: Int,
    @JvmField
    val source: FocalMode,
    val lensKey: String,
)
