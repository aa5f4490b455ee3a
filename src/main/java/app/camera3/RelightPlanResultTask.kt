package app.camera3

import ai.ellalin.lumaq.PolaroidRelightActivity
import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.relight.RelightCancellationSignal
import app.relight.RelightCancelledException
import app.relight.RelightWebPathHandler
import app.util.Logger
import app.util.ThreadPools
import java.io.File

/**
 * Main-thread half of RelightLoadTask. outcome is the loaded (relight input, image info) pair, or
 * the Throwable the load failed with. On success the material task runs next, off the main thread.
 */
class RelightPlanResultTask(
    val signal: RelightCancellationSignal,
    val activity: PolaroidRelightActivity,
    val file: File,
    val outcome: Any?,
    val startTime: Long,
    val allowDownload: Boolean,
) : Runnable {
    override fun run() {
        // Results arriving after cancellation or destruction are dropped.
        if (signal.isCancelled() || activity.isDestroyed) {
            Logger.info("PolaroidRelight", "relight input result ignored after cancellation: " + file.absolutePath)
            return
        }
        val source = try {
            val failure = outcome as? Throwable
            if (failure != null) throw failure
            val loaded = outcome as Pair<*, *>
            Logger.info("PolaroidRelight", "relight input ready: image=${loaded.second}, elapsed=${android.os.SystemClock.elapsedRealtime() - startTime}ms")
            // The compressed relight input is used when the photo has one, else the image the maps
            // are made from.
            (loaded.first as File?) to ((loaded.first as File?) ?: RelightWebPathHandler.resolveSourceInfo(file).file)
        } catch (e: Throwable) {
            fail(e)
            return
        }
        ThreadPools.executeNamed(
            "polaroid.relight.material",
            RelightMaterialTask(activity, signal, allowDownload, source.second, activity.materialDbId, true, source.first),
        )
    }

    private fun fail(error: Throwable) {
        activity.progressPollActive = false
        if (error is RelightCancelledException) {
            Logger.info("PolaroidRelight", "relight input cancelled: " + file.absolutePath)
            return
        }
        val errorCode = PolaroidRelightActivity.mapThrowableToErrorCode("input_prepare_failed", error)
        val status = PolaroidRelightActivity.classifyTimeoutStatus(errorCode)
        val detail = PolaroidRelightActivity.buildErrorCode("input_prepare_failed", error)
        activity.reportLoadingStageResult("resource_prepare", status, errorCode, detail)
        activity.reportTaskResult(status, "resource_prepare", errorCode, detail)
        activity.recoverable = true
        activity.retryVisible = true
        activity.errorMessageRes = R.string.relight_material_failed
        activity.setStatus(DownloadState.ERROR)
        Logger.error("PolaroidRelight", "relight input failed: " + file.absolutePath, error)
    }
}
