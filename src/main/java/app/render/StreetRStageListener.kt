/*
 * Forwards rendered stage bitmaps to a StageBitmapWriter's street path, tagging each with a
 * PendingClose value. accept labels a bitmap as the rasterized style. onStage maps the post-LUT
 * and post-effects stages and rejects the pre-LUT stage.
 */
package app.render

import android.graphics.Bitmap
import gpu.raw.BitmapConsumer
import gpu.raw.EffectStage
import gpu.raw.StageListener

internal class StreetRStageListener(
    private val sink: StageBitmapWriter,
) : StageListener, BitmapConsumer {
    override fun onStage(stage: EffectStage, bitmap: Bitmap) = onBitmap(stage, bitmap)

    override fun accept(bitmap: Bitmap) {
        sink.processStreetStage(PendingClose.StyleRasterized, bitmap)
    }

    private fun onBitmap(stage: EffectStage, bitmap: Bitmap) {
        when (stage) {
            // Throws IllegalStateException, so a pipeline that reports this stage aborts here.
            EffectStage.StylePreLut -> {
                throw IllegalStateException("StreetR pre-LUT stage is identity by design")
            }
            EffectStage.PostLut -> {
                sink.processStreetStage(PendingClose.PostLut, bitmap)
            }
            EffectStage.PostEffects -> {
                sink.processStreetStage(PendingClose.PostEffects, bitmap)
            }
        }
    }
}
