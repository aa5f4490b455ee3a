package app.render

import android.graphics.Bitmap
import gpu.raw.BitmapConsumer
import gpu.raw.EffectStage
import gpu.raw.StageListener

internal class StyleStageSink(private val imageOutput: StageBitmapWriter) :
    StageListener,
    BitmapConsumer {
    // A single delivered bitmap is the rasterized style output.
    override fun accept(bitmap: Bitmap) =
        imageOutput.processFujiStage(ScrollPhase.StyleRasterized, bitmap)

    // Routes each effect stage to its output phase; the post-LUT effects stage is rejected.
    override fun onStage(stage: EffectStage, bitmap: Bitmap) {
        // Only the pre-LUT and post-LUT stages reach the output. Any other stage throws
        // IllegalStateException rather than being silently dropped.
        when (stage) {
            EffectStage.StylePreLut -> imageOutput.processFujiStage(ScrollPhase.StylePreLut, bitmap)
            EffectStage.PostLut -> imageOutput.processFujiStage(ScrollPhase.PostLut, bitmap)
            else -> error("FujiR post-LUT effects are identity by design")
        }
    }
}
