package app.relight

/**
 * The generated equals and hashCode compare the FloatArray by reference, not contents.
 */
data class PreparedFloatArrayInput(
    val floats: FloatArray,
    val meta: ResizeMeta,
    val outputTransform: OutputTransform,
    val nativePreprocessTiming: StageTiming?,
)
