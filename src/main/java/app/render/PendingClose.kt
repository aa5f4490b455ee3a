package app.render

/** The StreetR pipeline's own stages, mapped onto [ProcessStage] by StageBitmapWriter. */
enum class PendingClose {
    PostLut,
    PostEffects,
    Canvas4x3,
    StyleRasterized,
    FinalPreencode,
}
