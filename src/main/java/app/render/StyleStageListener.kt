/*
 * Routes rendered stage bitmaps into a StageBitmapWriter's CCDR path, tagging each with an
 * AppVersionUpdateContent value. accept labels a bitmap as the rasterized style, while onStage
 * maps each of the three stages to its matching content value.
 */
package app.render

import android.graphics.Bitmap
import gpu.raw.BitmapConsumer
import gpu.raw.EffectStage
import gpu.raw.StageListener

internal class StyleStageListener(
    private val sink: StageBitmapWriter,
) : StageListener, BitmapConsumer {
    override fun onStage(stage: EffectStage, bitmap: Bitmap) = onBitmap(stage, bitmap)

    override fun accept(bitmap: Bitmap) {
        sink.processCcdrStage(AppVersionUpdateContent.StyleRasterized, bitmap)
    }

    private fun onBitmap(stage: EffectStage, bitmap: Bitmap) {
        val updateContent = when (stage) {
            EffectStage.StylePreLut -> AppVersionUpdateContent.StylePreLut
            EffectStage.PostLut -> AppVersionUpdateContent.PostLut
            EffectStage.PostEffects -> AppVersionUpdateContent.PostEffects
        }
        sink.processCcdrStage(updateContent, bitmap)
    }
}
