/*
 * Holds the values decoded from one DNG: raw and output sizes, crop origin, orientation, version,
 * bit depth, opcode and gain-map counts, black and white levels, white balance, colour matrix,
 * exposure, noise and vignette data, and whether a gain map was applied.
 */
package app.codec

data class DecodedDngMetadata(
    val rawWidth: Int,
    val rawHeight: Int,
    val width: Int,
    val height: Int,
    val cropLeft: Int,
    val cropTop: Int,
    val orientation: Int,
    val dngVersion: Int,
    val rawBits: Int,
    val opcodeCount: Int,
    val skippedOptionalOpcodeCount: Int,
    val gainMapCount: Int,
    val cfaRowBytes: Int,
    val cfaPattern: IntArray,
    val blackLevel: FloatArray,
    val whiteLevel: Float,
    val whiteBalance: FloatArray,
    val cameraToSrgb: FloatArray,
    val baselineExposure: Float,
    val hasNoiseProfile: Boolean,
    val noiseProfile: FloatArray,
    val isoSpeed: Float,
    val hasFixVignetteRadial: Boolean,
    val fixVignetteRadial: FloatArray,
    val gainMapApplied: Boolean,
    val gainMapWarningReason: String,
)
