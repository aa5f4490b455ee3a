/*
 * Replays a stored DNG through the offline RAW renderer for debugging. run reads the intent
 * extras, renders the file's bytes in the resolved camera mode with diagnostics on, writes the
 * resulting JPEG, and logs the output size and elapsed time. Every exit path ends in the finally
 * block, which stops the service for this startId. That includes a missing image_path and any
 * thrown error.
 */
package ai.ellalin.lumaq

import android.content.Context
import android.content.Intent
import app.camera6.CameraModeCatalog
import app.render.OfflineRawRenderer
import app.render.RawOfflineRenderRequest
import app.util.Logger
import java.io.File

/**
 * Renders a DNG again through the offline RAW path ("image_path", in the mode "mode_id") and writes
 * the JPEG to "result_path" (default: next to the DNG), then stops the service for startId.
 */
internal class DebugGpuRawReplayWorker(
    val context: Context,
    val service: LumaQDebugService,
    val startId: Int,
    val intent: Intent?,
) : Runnable {
    override fun run() {
        try {
            val imagePath = intent?.getStringExtra("image_path")?.takeIf { it.isNotBlank() }
            // A null intent, an absent extra and a blank one all end here. The return still runs
            // the finally block, so the service stops.
            if (imagePath == null) {
                Logger.error(TAG, "debug_gpu_raw_replay missing extra image_path")
                return
            }
            val dng = File(imagePath)
            // intent is non-null here because imagePath was read from it. A missing mode_id
            // reaches findFilter as null.
            val mode = CameraModeCatalog.resolveFilter(CameraModeCatalog.findFilter(intent.getStringExtra("mode_id")))
            val started = android.os.SystemClock.elapsedRealtime()
            val result = OfflineRawRenderer(context).renderOfflineDng(
                RawOfflineRenderRequest(dng.readBytes(), mode, dng.name, diagnosticsEnabled = true),
            )
            // With no usable result_path, "/x/a.dng" becomes "/x/a.dng.replay.jpg". writeBytes
            // replaces any file already at that path.
            val output = File(intent.getStringExtra("result_path")?.takeIf { it.isNotBlank() } ?: "$imagePath.replay.jpg")
            output.writeBytes(result.modifiedJpgBytes)
            Logger.info(
                TAG,
                "debug_gpu_raw_replay done: image=$imagePath, mode=${mode.definition.id}, output=${output.absolutePath}, " +
                    "size=${result.bitmap.width}x${result.bitmap.height}, " +
                    "elapsedMs=${android.os.SystemClock.elapsedRealtime() - started}",
            )
        } catch (t: Throwable) {
            // Catching Throwable also logs errors such as OutOfMemoryError instead of letting them
            // end the worker thread.
            Logger.error(TAG, "debug_gpu_raw_replay failed", t)
        } finally {
            service.stopSelf(startId)
        }
    }

    companion object {
        private const val TAG = "LumaQDebugService"
    }
}
