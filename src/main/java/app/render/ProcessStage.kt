package app.render

/**
 * The stages of a RAW capture render that a stage observer can receive, in pipeline order.
 */
enum class ProcessStage {
    RawDeveloped,
    StylePreLut,
    PostLut,
    PostEffects,
    StyleRasterized,
    Canvas4x3,
    FinalPreencode,
    FinalJpeg,
}
