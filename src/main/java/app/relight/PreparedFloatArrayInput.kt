/*
 * Holds preprocessed input floats with their resize metadata, output transform and optional native
 * timing.
 */
package app.relight

data class PreparedFloatArrayInput(
    val floats: FloatArray,
    @JvmField val meta: ResizeMeta,
    @JvmField val outputTransform: OutputTransform,
    val nativePreprocessTiming: StageTiming?,
)
