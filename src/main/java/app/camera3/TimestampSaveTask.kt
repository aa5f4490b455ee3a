/*
 * Saves a timestamp-edited image on a worker thread and reports the outcome to the main thread.
 * With encoded data present and skipData false, the image is re-derived through a relight layer
 * and CreativeRenderer, then committed with saveDecorationEdit. Otherwise the given bitmap is
 * encoded as JPEG at quality 95 and saved with saveDecoratedImage plus a JSON extension describing
 * the edit. After a successful save, the output bytes may also be copied to the system album as
 * JPEG or PNG when album saving is enabled. ResultRunnable with the result and timemarkId is
 * posted in every case, including after any Throwable.
 */
package app.camera3

import ai.ellalin.lumaq.PolaroidWatermarkEditActivity
import android.graphics.Bitmap
import androidx.constraintlayout.motion.widget.a_2
import androidx.media3.common.util.f_2
import app.image.CreativeRenderer
import app.image.BaseRole
import app.image.DerivedAssetCommit
import app.image.DerivedImageRequest
import app.image.DerivedOperation
import app.image.TimestampSnapshot
import app.imaging.ImageUtils
import app.lumaq.support.LumaUtils
import app.relight.RelightInputCache
import app.relight.RelightPhotoFiles
import app.util.Logger
import app.util.ThreadPools
import org.json.JSONObject
import java.io.ByteArrayOutputStream

class TimestampSaveTask(
    val activity: PolaroidWatermarkEditActivity,
    val timemarkId: Int,
    val timemarkDateMillis: Long,
    val recordKey: String,
    val frameId: Int,
    val bitmap: Bitmap
) : Runnable {
    override fun run() {
        var result = true
        try {
            val encoded = activity.encodedData
            val pair = if (encoded != null && !activity.skipData) {
                val relightLayer = RelightPhotoFiles.relightPostcardLayer(
                    activity.applicationContext,
                    activity.sourceFile?.name,
                    encoded,
                    activity.renderSettings,
                    activity.sourceFile?.parentFile?.let { RelightInputCache.isRelightUpToDate(it) } ?: false,
                    null
                )
                val creativeRenderer = CreativeRenderer(
                    activity.applicationContext,
                    ImageUtils.createPluginRegistry(activity.applicationContext)
                )
                // A source named exactly relight.png selects the RELIGHT role; anything else
                // selects FILTER_OUTPUT.
                val outputRole = if (activity.sourceFile?.name == "relight.png") BaseRole.RELIGHT else BaseRole.FILTER_OUTPUT
                val renderResult = creativeRenderer.render(
                    DerivedImageRequest(
                        baseRole = outputRole,
                        baseImageBytes = relightLayer.bytes,
                        creativeSnapshot = activity.renderSettings,
                        timestampSnapshot = if (timemarkId == 1) TimestampSnapshot(timemarkDateMillis) else null,
                        operation = DerivedOperation.DERIVE_AFTER_TIMESTAMP_EDIT,
                        renderCreativeEffect = relightLayer.renderCreativeEffect
                    )
                )
                val modifiedJpegBytes = renderResult.modifiedJpegBytes
                val commit = DerivedAssetCommit(renderResult.creativeV2JsonBytes, modifiedJpegBytes, renderResult.thumbnailJpegBytes)
                val success = activity.recordStore.saveDecorationEdit(recordKey, commit, timemarkId, timemarkDateMillis, frameId)
                // If the renderer returned no modified JPEG, the original encoded bytes are used
                // for the album copy below, while the commit still holds the null.
                Pair(success, modifiedJpegBytes ?: encoded)
            } else {
                val baos = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, baos)
                val bs = baos.toByteArray()
                // The extension records which operation, screen, frame and timemark produced this
                // save alongside the stored image.
                val extension = JSONObject()
                    .put("operation", "photo_decoration_edit")
                    .put("source", "PolaroidWatermarkEditActivity")
                    .put("frame_id", frameId)
                    .put("timemark_id", timemarkId)
                    .put("timemark_date_millis", timemarkDateMillis)
                val success = activity.recordStore.saveDecoratedImage(recordKey, bs, extension, timemarkId, frameId)
                Pair(success, bs)
            }
            // A failed store save leaves result false, so neither album branch runs.
            result = pair.first
            val bs = pair.second
            // JPEG output (FF D8 header) is saved as edited JPEG, anything else as a relight PNG.
            if (result && bs.size >= 3 && bs[0] == 0xFF.toByte() && bs[1] == 0xD8.toByte()) {
                val applicationContext = activity.applicationContext
                if (!LumaUtils.isSaveToAlbumEnabled()) {
                    Logger.info("PolaroidAlbumAutoSaver", "saveIfNeeded: disabled by camera setting.")
                } else if (bs.isEmpty()) {
                    Logger.warn("PolaroidAlbumAutoSaver", "saveIfNeeded: edited JPEG is empty.")
                } else {
                    val appContext = applicationContext.applicationContext
                    ThreadPools.executeNamed("polaroid-system-album-save", a_2(appContext, bs, 20))
                }
            } else if (result) {
                val applicationContext = activity.applicationContext
                // The PNG name is built from the current time in milliseconds.
                val fileName = "LumaQ_${System.currentTimeMillis()}.png"
                if (!LumaUtils.isSaveToAlbumEnabled()) {
                    Logger.info("PolaroidAlbumAutoSaver", "saveRelightPngIfNeeded: disabled by camera setting.")
                } else if (bs.isEmpty()) {
                    Logger.warn("PolaroidAlbumAutoSaver", "saveRelightPngIfNeeded: relight PNG is empty.")
                } else {
                    val appContext = applicationContext.applicationContext
                    ThreadPools.executeNamed("polaroid-system-album-save", f_2(appContext, 10, bs, fileName))
                }
            }
        } catch (e: Throwable) {
            Logger.error("PolaroidWatermarkEdit", "save timestamp-derived image failed", e)
            result = false
        }
        // Placed after the try block, so the main thread is told the outcome even when saving
        // threw.
        ThreadPools.postToMain(ResultRunnable(activity, result, timemarkId))
    }
}
