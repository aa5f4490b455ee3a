package app.relight

/**
 * Runtime the installed material model is built for, taken from its inferArch.
 */
enum class ModelVariant {
    QNN,
    TFLITE,
}
