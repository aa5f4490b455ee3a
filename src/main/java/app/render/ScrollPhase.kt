package app.render

/** The FujiR pipeline's own stages, mapped onto [ProcessStage] by StageBitmapWriter. */
enum class ScrollPhase {
    StylePreLut,
    PostLut,
    StyleRasterized,
    Canvas4x3,
    PostFinalPreencode,
}
