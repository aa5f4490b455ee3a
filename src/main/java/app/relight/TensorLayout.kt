package app.relight

/**
 * Memory layout of a model tensor; code is the value native code expects.
 */
enum class TensorLayout(val code: Int) {
    NCHW(0),
    NHWC(1),
}
