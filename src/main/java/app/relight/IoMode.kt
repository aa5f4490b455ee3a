package app.relight

/**
 * How a QNN context binary exchanges tensors: preserve_io models take float tensors, native_io
 * models take quantized uint16 tensors. code is the value the native stage runner expects.
 */
enum class IoMode(val code: Int) {
    PRESERVE_IO(0),
    NATIVE_IO(1),
}
