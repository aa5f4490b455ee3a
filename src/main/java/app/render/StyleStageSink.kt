package app.render

import android.graphics.Bitmap
import gpu.raw.BitmapConsumer
import gpu.raw.BitmapStageSink
import gpu.raw.EffectStage

internal class StyleStageSink(private val imageOutput: PhotoImageOutput) :
    BitmapStageSink,
    BitmapConsumer {
    // A single delivered bitmap is the rasterized style output.
    override fun accept(bitmap: Bitmap) =
        imageOutput.processFujiStage(ScrollPhase.StyleRasterized, bitmap)

    // Routes each effect stage to its output phase; the post-LUT effects stage is rejected.
    override fun onStage(stage: EffectStage, bitmap: Bitmap) {
        // Only the pre-LUT and post-LUT stages reach the output. Any other stage throws
        // IllegalStateException rather than being silently dropped.
        when (stage) {
            EffectStage.STYLE_PRE_LUT -> imageOutput.processFujiStage(ScrollPhase.StylePreLut, bitmap)
            EffectStage.POST_LUT -> imageOutput.processFujiStage(ScrollPhase.PostLut, bitmap)
            else -> error("FujiR post-LUT effects are identity by design")
        }
    }
}
