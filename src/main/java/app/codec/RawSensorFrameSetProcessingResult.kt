/*
 * Bundles int pixel values with the width, height and metadata.
 */
package app.codec

data class RawSensorFrameSetProcessingResult(
    val pixels: IntArray,
    val width: Int,
    val height: Int,
    val metadata: Map<String, Any?>,
)
