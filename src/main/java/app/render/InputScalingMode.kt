package app.render

/**
 * How a source bitmap is fitted to the output canvas before the filter stages run.
 */
enum class InputScalingMode {
    CaptureDefault,
    ImportedSourcePreservingAspect,
    PreNormalizedSource,
}
