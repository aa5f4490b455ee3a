/*
 * Pairs a material I/O tensor with a float scale and an integer offset.
 */
package app.relight

data class NativeIoTensorQuantization(
    @JvmField val tensor: MaterialIoTensor,
    val scale: Float,
    val offset: Int
)
