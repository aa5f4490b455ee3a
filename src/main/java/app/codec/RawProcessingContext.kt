package app.codec

/**
 * Context passed through the pipeline. Includes frame set, feature flags for
 * each pipeline stage, an optional tone curve and the target color space.
 */
data class RawProcessingContext(
    val frameSet: RawFrameSet? = null,
    val alignEnabled: Boolean = false,
    val fuseEnabled: Boolean = false,
    val wbEnabled: Boolean = true,
    val ccmEnabled: Boolean = true,
    val toneCurveEnabled: Boolean = true,
    val toneCurve: FloatArray? = null,
    val targetColorSpace: String = "sRGB",
)
