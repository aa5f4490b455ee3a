package media

import android.content.Context
import app.camera6.FilterEffect
import app.render.HaldLutCache
import gpu.raw.FilmPipeline
import gpu.raw.RenderResources

/**
 * Readies a RAW mode's GL pipeline before its first capture: the context and programs are built
 * on the pipeline's own render thread, so the capture finds them made. Failures reach the caller.
 */
object PipelineWarmup {
    /** FUJI_R: the film pipeline. */
    fun prewarmRawPipeline(context: Context) {
        FilmPipeline.renderExecutor.submit { FilmPipeline.initialize() }.get()
    }

    /** CCDR: the effect passes, and the mode's Hald LUT atlas loaded into its cache. */
    fun prewarmFusionPipeline(context: Context) {
        HaldLutCache.getLutBitmap(context, FilterEffect.CCDR)
        RenderResources.executor.submit { RenderResources.initialize() }.get()
    }
}
