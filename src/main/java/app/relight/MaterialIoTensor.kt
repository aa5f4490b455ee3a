package app.relight

/**
 * shape is an IntArray, so the generated equals compares it by reference, not by content.
 */
data class MaterialIoTensor(
    val name: String,
    val dtype: String,
    val shape: IntArray,
    val layout: TensorLayout,
    val channels: Int,
    val elementCount: Int,
    val tfliteOutputOrder: Int?,
    val quantizationScale: Float?,
    val quantizationOffset: Int?,
)
