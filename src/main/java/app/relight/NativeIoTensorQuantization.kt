package app.relight

/**
 * Scale and offset paired with the tensor they apply to.
 */
internal data class NativeIoTensorQuantization(
    val tensor: MaterialIoTensor,
    val scale: Float,
    val offset: Int
)
