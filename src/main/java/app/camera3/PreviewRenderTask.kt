/*
 * Renders a watermark preview bitmap on a worker thread and hands it to the main thread. run takes
 * the encoded-JPEG path only when sourceJpeg is non-null and the activity's skipData is false;
 * otherwise it uses the in-memory bitmap. The finished bitmap is posted inside ImageImportTask
 * with code 15. Any exception on either path is logged, and PolaroidEditTask with code 1 is posted
 * instead, so the main thread hears back either way.
 */
package app.camera3

import ai.ellalin.lumaq.PolaroidWatermarkEditActivity
import ai.ellalin.lumaq.diagnostics.ImageImportTask
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import animal.collage.snapshot.CreativeEffectSnapshotEnvelope
import app.capture.RetroSparkleSnapshot
import app.filter.EditParams
import app.image.CreativeRenderer
import app.image.BaseRole
import app.image.DerivedImageRequest
import app.image.DerivedOperation
import app.image.TimestampSnapshot
import app.imaging.ImageUtils
import app.imaging.RelightSupport
import app.postcard.PostcardConfig
import app.relight.RelightInputCache
import app.relight.RelightPhotoFiles
import app.util.Logger
import app.util.ThreadPools

class PreviewRenderTask(
    val sourceJpeg: ByteArray?,
    val activity: PolaroidWatermarkEditActivity,
    val editSettings: CreativeEffectSnapshotEnvelope?,
    val editParams: EditParams,
    val frameId: Int,
    val sourceBitmap: Bitmap?,
    val bitmapFilter: PostcardConfig?,
    val renderConfig: RetroSparkleSnapshot?
) : Runnable {
    override fun run() {
        try {
            val next = if (sourceJpeg != null && !activity.skipData) {
                // Encoded source available: render a derived preview through CreativeRenderer.
                renderFromJpeg(sourceJpeg)
            } else {
                // No encoded source (or it must be skipped): render from the in-memory bitmap.
                renderFromBitmap()
            }
            val value = next
            // A failure while building or posting the result task takes the same error route as a
            // render failure.
            try {
                ThreadPools.postToMain(ImageImportTask(15, activity, sourceBitmap, sourceJpeg, value))
            } catch (e: Exception) {
                Logger.error("PolaroidWatermarkEdit", "failed to render watermark preview", e)
                ThreadPools.postToMain(PolaroidEditTask(activity, 1))
            }
        } catch (e: Exception) {
            Logger.error("PolaroidWatermarkEdit", "failed to render watermark preview", e)
            ThreadPools.postToMain(PolaroidEditTask(activity, 1))
        }
    }

    // Derived mode: relight base layer plus creative and timestamp rendering, decoded for preview.
    private fun renderFromJpeg(jpeg: ByteArray): Bitmap {
        val applicationContext = activity.applicationContext
        val fileName = activity.sourceFile?.name
        val parent = activity.sourceFile?.parentFile
        // Relight counts as not up to date when the source file or its parent directory is
        // missing.
        val relightUpToDate = parent != null && RelightInputCache.isRelightUpToDate(parent)
        val relightLayer = RelightPhotoFiles.relightPostcardLayer(
            applicationContext,
            fileName,
            jpeg,
            editSettings,
            relightUpToDate,
            null
        )
        val creativeRenderer = CreativeRenderer(
            activity.applicationContext,
            ImageUtils.createPluginRegistry(activity.applicationContext)
        )
        // Only a source named exactly relight.png gets the RELIGHT base role; any other name, or
        // no source file, gets FILTER_OUTPUT.
        val baseRole = if (activity.sourceFile?.name == "relight.png") BaseRole.RELIGHT else BaseRole.FILTER_OUTPUT
        // Only edit mode 1 carries a timestamp snapshot built from editParams.timestampMillis;
        // every other mode passes null.
        val timestampSnapshot: TimestampSnapshot? = if (editParams.mode == 1) {
            TimestampSnapshot(editParams.timestampMillis)
        } else null
        // frameId is passed as maxLongEdge, so it bounds the long edge of the derived image.
        val result = creativeRenderer.render(
            DerivedImageRequest(
                baseRole = baseRole,
                baseImageBytes = relightLayer.bytes,
                creativeSnapshot = editSettings,
                timestampSnapshot = timestampSnapshot,
                operation = DerivedOperation.DERIVE_AFTER_TIMESTAMP_EDIT,
                maxLongEdge = frameId,
                renderCreativeEffect = relightLayer.renderCreativeEffect
            )
        )
        // If the renderer returns no modified bytes, the original JPEG is decoded, so the preview
        // shows the unedited source rather than failing.
        val modifiedJpegBytes = result.modifiedJpegBytes ?: jpeg
        // decodeByteArray returns null for unreadable bytes; the exception thrown here is caught
        // in run and reported through the error task.
        return BitmapFactory.decodeByteArray(modifiedJpegBytes, 0, modifiedJpegBytes.size)
            ?: throw IllegalStateException("decode derived preview failed")
    }

    // Bitmap mode: apply the optional bitmap filter, then render effects; the intermediate copy is recycled.
    private fun renderFromBitmap(): Bitmap {
        // A null sourceBitmap makes checkNotNull throw IllegalStateException, which run turns into
        // the error task.
        val source = checkNotNull(sourceBitmap)
        val composed = bitmapFilter?.composeOnBitmap(source) ?: source
        try {
            val applicationContext = activity.applicationContext
            return RelightSupport.renderWithEffects(applicationContext, composed, editParams, renderConfig)
        } finally {
            // Only a bitmap newly made by the filter is recycled; the source passed in is left
            // alone. The finally block also runs when rendering throws, so the copy does not leak.
            if (composed !== source) composed.recycle()
        }
    }
}
