package app.render

/** Receives each stage of a RAW capture render as it is produced. */
fun interface RawRenderArtifactSink {
    fun onStage(stage: RawRenderStage)
}
