package app.render

/**
 * One RAW_SENSOR plane copied out of a camera image, row padding included.
 */
class RawSensorFrame(
    val planeData: ByteArray,
    val width: Int,
    val height: Int,
    val rowStride: Int,
    val pixelStride: Int,
    val ev: Int,
    val timestampNs: Long,
    val metadata: Map<String, String>,
)
