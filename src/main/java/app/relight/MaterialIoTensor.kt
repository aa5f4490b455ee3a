/*
 * Describes one model tensor by its name, dtype, shape, layout, channel and element counts,
 * optional output order and optional quantization scale and offset.
 */
package app.relight

data class MaterialIoTensor(
    val name: String,
    val dtype: String,
    val shape: IntArray,
    @JvmField val layout: TensorLayout,
    @JvmField val channels: Int,
    @JvmField val elementCount: Int,
    @JvmField val tfliteOutputOrder: Int?,
    val quantizationScale: Float?,
    val quantizationOffset: Int?,
)
