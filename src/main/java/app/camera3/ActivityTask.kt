/*
 * Runs one of three jobs chosen by `kind`, storing its inputs in six untyped slots that each
 * branch casts back to the types it needs. Kind 0 finishes preparing a camera selection on
 * CameraCaptureActivity. It drops stale results by comparing generation numbers, then either fails
 * the pending request with a toast or rebuilds a PreparedSelection carrying the play material's
 * analytics values. Kind 1 handles the outcome of relight material generation: it reports stage
 * and task results, stops progress polling on failure or cancellation, and starts the prepared
 * relight on success. Any other kind asks about downloading over mobile data and releases the
 * waiting latch when no prompt can be shown.
 */
package app.camera3

import ai.ellalin.lumaq.CameraCaptureActivity
import ai.ellalin.lumaq.PolaroidRelightActivity
import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.relight.RelightCancellationSignal
import app.image.RelightCallback
import pelnerex.gallery.PelneRexAnalyticsValues
import pelnerex.gallery.PelneRexIdentity
import pelnerex.gallery.PlayMaterial
import pelnerex.gallery.PreparedMaterial
import pelnerex.gallery.PreparedSelection
import app.util.Logger
import app.util.ThreadPools
import app.util.ToastUtils
import app.imaging.ImageUtils
import app.relight.RelightCancelledException
import app.relight.RelightResult
import inference.RelightStage
import app.lumaq.support.LumaUtils
import java.io.File
import java.io.Serializable
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref

/**
 * The `generation` slot holds a selection or relight generation for kinds 0 and 1, but a download
 * size in bytes for the other kind. The other slots are untyped and are cast only inside `run`, so
 * an argument of the wrong type fails with ClassCastException when the task runs, not when it is
 * built.
 */
class ActivityTask private constructor(
    val kind: Int,
    val owner: Any?,
    val generation: Long,
    val host: Any?,
    val payload: Any?,
    val gate: Any?,
    val holder: Any?
) : Runnable {

    /**
     * Builds a kind 0 task. Arguments are stored by position: material goes into `host`, identity
     * into `payload`, selection into `gate` and playMaterial into `holder`. A null material is how
     * a failed preparation is signalled to `run`.
     */
    constructor(
        owner: CameraCaptureActivity?,
        generation: Long,
        material: PreparedMaterial?,
        identity: PelneRexIdentity?,
        selection: PreparedSelection?,
        playMaterial: PlayMaterial?
    ) : this(0, owner, generation, material, identity, selection, playMaterial)

    /**
     * The caller picks `kind`. `run` treats 1 as a relight result and every other value except 0
     * as a mobile-data prompt. Note that `generation` is the fifth argument here, unlike in the
     * primary constructor.
     */
    constructor(
        owner: Any?,
        host: PolaroidRelightActivity?,
        payload: Serializable?,
        gate: Any?,
        generation: Long,
        holder: Serializable?,
        kind: Int
    ) : this(kind, owner, generation, host, payload, gate, holder)

    override fun run() {
        when (kind) {
            0 -> {
                val activity = owner as CameraCaptureActivity
                val material = host as PreparedMaterial?
                val identity = payload as PelneRexIdentity
                val selection = gate as PreparedSelection
                val playMaterial = holder as PlayMaterial
                // Drops the result if the activity has moved on. For example, a task built for
                // generation 4 does nothing once selectionGeneration is 5 because another
                // selection started. In that case preparingSelection is also left untouched.
                if (generation != activity.selectionGeneration || !activity.isPageActive()) {
                    return
                }
                // Cleared before the branch, so both the failure and the success path end the
                // preparing state.
                activity.preparingSelection = false
                // On failure the pending request, if any, is failed with "prepare_failed" and then
                // cleared, so later code no longer sees it.
                if (material == null) {
                    val request = activity.pelneRexRequest
                    if (request != null) {
                        request.fail("prepare_failed")
                        activity.pelneRexRequest = null
                    }
                    ToastUtils.showToast(activity, activity.getString(R.string.animal_meme_prepare_failed_title), 0)
                } else {
                    val analyticsValues = selection.analyticsValues
                    // Keeps the config and schema versions, theme materials, category id and
                    // series id from the earlier selection. The display name and sort come from
                    // playMaterial, and the material comes from this task.
                    val prepared = PreparedSelection(
                        identity,
                        selection.configVersion,
                        selection.catalogSchemaVersion,
                        material,
                        selection.themeMaterials,
                        PelneRexAnalyticsValues(
                            playMaterial.displayName,
                            analyticsValues.statCategoryId,
                            analyticsValues.statSeriesId,
                            playMaterial.sort
                        )
                    )
                    activity.showPreparedSelection(prepared, generation, true)
                }
            }

            1 -> {
                val signal = owner as RelightCancellationSignal
                val activity = host as PolaroidRelightActivity
                val pollRunnable = activity.progressPollRunnable
                val file = payload as File
                val result = gate as Result<*>
                val modelPrepared = holder as Ref.BooleanRef
                val absolutePath: String
                val prefix: String
                // The result is handled only while the cancellation signal is unset and the
                // activity is alive. Otherwise the outer else branch just stops polling and logs
                // that the result was ignored.
                if (!signal.isCancelled() && !activity.isDestroyed) {
                    if (result.isSuccess) {
                        val relightResult = result.getOrNull() as RelightResult
                        activity.reportLoadingStageResult("material_generate", "success")
                        // A generated result completes the stage, choosing the variant stage when
                        // detectVariantName finds one. A skipped inference instead re-plans
                        // progress for the file and logs the current stage.
                        if (relightResult.generated) {
                            activity.completeStage(
                                if (ImageUtils.detectVariantName() != null) RelightStage.WITH_VARIANT
                                else RelightStage.WITHOUT_VARIANT
                            )
                        } else {
                            activity.preparePlan(file, false, false, 0)
                            val stageName = activity.currentStage.name
                            val locale = Locale.US
                            Logger.info(
                                "PolaroidRelight",
                                "relight progress plan replaced after skipped inference: stage=" +
                                        com.google.android.gms.internal.mlkit_vision_face_bundled.a_2.n(
                                            locale,
                                            "US",
                                            stageName,
                                            locale,
                                            "toLowerCase(...)"
                                        ) + " only"
                            )
                        }
                        // Runs for both generated and skipped results. On success, exceptionOrNull
                        // on the next line is null, so the method returns before any failure
                        // handling or logging.
                        activity.startPreparedRelight(file, generation)
                    }
                    val throwable = result.exceptionOrNull() ?: return
                    // Polling stops for every failure, including cancellation, and the queued poll
                    // callback is removed from the main thread.
                    activity.progressPollActive = false
                    ThreadPools.removeMainCallbacks(pollRunnable)
                    if (throwable !is RelightCancelledException) {
                        // If the model was never prepared, the failure belongs to resource
                        // download. It is reported under "resource_prepare" with download error
                        // codes and handed to handleModelPrepareFailure. Otherwise it is treated
                        // as an inference failure.
                        if (!modelPrepared.element) {
                            val errorCode =
                                PolaroidRelightActivity.mapThrowableToErrorCode(
                                    "resource_download_failed",
                                    throwable
                                )
                            // The mapped error code decides the status, and that same status goes
                            // into both the loading-stage report and the task report.
                            val status = PolaroidRelightActivity.classifyTimeoutStatus(errorCode)
                            activity.reportLoadingStageResult(
                                "resource_prepare",
                                status,
                                errorCode,
                                PolaroidRelightActivity.buildErrorCode(
                                    "model_download_failed",
                                    throwable
                                )
                            )
                            activity.reportTaskResult(
                                status,
                                "resource_prepare",
                                errorCode,
                                PolaroidRelightActivity.buildErrorCode("model_download_failed", throwable)
                            )
                            activity.handleModelPrepareFailure(throwable)
                            return
                        }
                        val errorCode =
                            PolaroidRelightActivity.mapThrowableToErrorCode(
                                "inference_failed",
                                throwable
                            )
                        val status = PolaroidRelightActivity.classifyTimeoutStatus(errorCode)
                        activity.reportLoadingStageResult(
                            "material_generate",
                            status,
                            errorCode,
                            PolaroidRelightActivity.buildErrorCode("material_generate_failed", throwable)
                        )
                        activity.reportTaskResult(status, "material_generate", errorCode, PolaroidRelightActivity.buildErrorCode("material_generate_failed", throwable))
                        // An inference failure is final: the error is marked not recoverable,
                        // retry is hidden and the message is set before the status becomes ERROR.
                        activity.recoverable = false
                        activity.retryVisible = false
                        activity.errorMessageRes = R.string.relight_model_inference_failed
                        activity.setStatus(DownloadState.ERROR)
                        Logger.error("PolaroidRelight", "Relight material inference failed", throwable)
                        Logger.error("PolaroidRelight", "generate normal failed: " + file.absolutePath, throwable)
                        return
                    }
                    // Reached only for RelightCancelledException, which skips error reporting and
                    // only logs.
                    absolutePath = file.absolutePath
                    prefix = "normal generation cancelled: "
                } else {
                    // A late result after cancellation or destruction still stops polling, so no
                    // further poll callbacks run for this file.
                    activity.progressPollActive = false
                    ThreadPools.removeMainCallbacks(pollRunnable)
                    absolutePath = file.absolutePath
                    prefix = "normal generation result ignored after cancellation: "
                }
                Logger.info("PolaroidRelight", prefix + absolutePath)
            }

            else -> {
                // Here `generation` carries the download size in bytes, and `holder` is the
                // AtomicReference that the dialog callbacks share.
                val finished = owner as AtomicBoolean
                val activity = host as PolaroidRelightActivity
                val promptSkipped = payload as AtomicBoolean
                val latch = gate as CountDownLatch
                val downloadBytes = generation
                val decision = holder as AtomicReference<*>
                // If the flow has already finished, nothing is shown and the latch is left as it
                // is.
                if (finished.get()) {
                    return
                }
                // When the activity is going away or relight was cancelled, the prompt is marked
                // skipped and the latch is counted down, so a thread waiting on it is not left
                // blocked.
                if (activity.isFinishing || activity.isDestroyed || activity.cancelSignal.isCancelled()) {
                    promptSkipped.set(true)
                    latch.countDown()
                } else if (activity.mobileDataPromptShowing) {
                    promptSkipped.set(true)
                    latch.countDown()
                } else {
                    activity.mobileDataPromptShowing = true
                    // Megabytes are computed as 1 + (bytes - 1) / 1048576. For example, 1048576
                    // gives 1, 1048577 gives 2, and 0 or a negative size gives 0. The three
                    // RelightTask callbacks and the RelightCallback all share the same finished
                    // flag, and the three RelightTask callbacks also share the decision reference
                    // and latch.
                    LumaUtils.showOptionsDialog(
                        activity,
                        activity.getString(R.string.relight_mobile_data_title),
                        // Download size rounded up to whole megabytes.
                        activity.getString(
                            R.string.relight_mobile_data_message,
                            if (downloadBytes > 0L) 1L + (downloadBytes - 1L) / 1048576L else 0L
                        ),
                        activity.getString(R.string.relight_mobile_data_decline),
                        activity.getString(R.string.relight_mobile_data_continue),
                        RelightTask(finished, activity, decision, latch, 0),
                        RelightTask(finished, activity, decision, latch, 1),
                        RelightTask(finished, activity, decision, latch, 2),
                        RelightCallback(finished, activity, 15),
                        null,
                        null
                    )
                }
            }
        }
    }
}
