package app.render

/** The CCDR pipeline's own stages, mapped onto [ProcessStage] by StageBitmapWriter. */
enum class AppVersionUpdateContent {
    StylePreLut,
    PostLut,
    PostEffects,
    StyleRasterized,
    Canvas4x3,
    FinalPreencode,
}
