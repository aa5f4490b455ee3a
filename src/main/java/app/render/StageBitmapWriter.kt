/*
 * Translates the stage enums of the STREET_R, FUJI_R and CCDR raw paths into shared ProcessStage
 * values. It emits each stage bitmap through PipelineUtils, tagged with profile metadata built
 * from the filter effect, the stage and the metadata map given at construction. Each method serves
 * one filter effect, so callers must use the method that matches the pipeline that produced the
 * bitmap.
 */
package app.render

import android.graphics.Bitmap
import app.camera6.FilterEffect
import support.PipelineUtils

internal class StageBitmapWriter(
    private val renderer: RawCapturePayload,
    processor: RawPostDevelopProcessor,
    private val metadata: Map<String, Any?>,
) {
    fun processStreetStage(stage: PendingClose, bitmap: Bitmap) {
        // This when has no else branch and lists no StylePreLut, so street stages never emit that
        // stage.
        val processStage = when (stage) {
            PendingClose.PostLut -> ProcessStage.PostLut
            PendingClose.PostEffects -> ProcessStage.PostEffects
            PendingClose.Canvas4x3 -> ProcessStage.Canvas4x3
            PendingClose.StyleRasterized -> ProcessStage.StyleRasterized
            PendingClose.FinalPreencode -> ProcessStage.FinalPreencode
        }
        PipelineUtils.emitBitmapEvent(
            renderer,
            processStage,
            bitmap,
            RawPostDevelopProcessor.buildProfileMetadata(FilterEffect.STREET_R, processStage, metadata),
        )
    }

    fun processFujiStage(stage: ScrollPhase, bitmap: Bitmap) {
        val processStage = when (stage) {
            ScrollPhase.StylePreLut -> ProcessStage.StylePreLut
            ScrollPhase.PostLut -> ProcessStage.PostLut
            ScrollPhase.StyleRasterized -> ProcessStage.StyleRasterized
            ScrollPhase.Canvas4x3 -> ProcessStage.Canvas4x3
            ScrollPhase.PostFinalPreencode -> ProcessStage.FinalPreencode
        }
        PipelineUtils.emitBitmapEvent(
            renderer,
            processStage,
            bitmap,
            RawPostDevelopProcessor.buildProfileMetadata(FilterEffect.FUJI_R, processStage, metadata),
        )
        // Fuji phases map to no PostEffects stage. Right after the post-LUT bitmap is emitted, a
        // materialized event therefore records PostEffects as coming from PostLut.
        if (stage == ScrollPhase.PostLut) {
            PipelineUtils.emitMaterializedEvent(
                renderer,
                ProcessStage.PostEffects,
                ProcessStage.PostLut,
                RawPostDevelopProcessor.buildProfileMetadata(FilterEffect.FUJI_R, ProcessStage.PostEffects, metadata),
            )
        }
    }

    fun processCcdrStage(stage: AppVersionUpdateContent, bitmap: Bitmap) {
        // Of the three mappings, only CCDR covers both StylePreLut and PostEffects, which gives it
        // six stages.
        val processStage = when (stage) {
            AppVersionUpdateContent.StylePreLut -> ProcessStage.StylePreLut
            AppVersionUpdateContent.PostLut -> ProcessStage.PostLut
            AppVersionUpdateContent.PostEffects -> ProcessStage.PostEffects
            AppVersionUpdateContent.StyleRasterized -> ProcessStage.StyleRasterized
            AppVersionUpdateContent.Canvas4x3 -> ProcessStage.Canvas4x3
            AppVersionUpdateContent.FinalPreencode -> ProcessStage.FinalPreencode
        }
        PipelineUtils.emitBitmapEvent(
            renderer,
            processStage,
            bitmap,
            RawPostDevelopProcessor.buildProfileMetadata(FilterEffect.CCDR, processStage, metadata),
        )
    }
}
