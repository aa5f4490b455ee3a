/*
 * Runs one of many small deferred jobs as a Runnable, choosing the job by an integer kind and
 * casting three untyped slots to the types that job needs. The branches reach into camera,
 * relight, analytics, account and gallery objects passed through those slots, so a caller must
 * pair each kind with matching argument types or the cast throws ClassCastException. Several
 * branches drop stale work by comparing the passed object with the one a controller, view or pool
 * still holds. Several others release shared state such as busy flags, latches, active-job slots
 * or attempt guards in finally blocks, so that waiters and later attempts are not left blocked.
 */
package androidx.media3.common.util

import ai.ellalin.lumaq.CameraCaptureActivity
import ai.ellalin.lumaq.CapturedImageListActivity
import ai.ellalin.lumaq.PolaroidRelightActivity
import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.analytics.sls.SlsAnalyticsUploadService
import ai.ellalin.lumaq.relight.RelightCancellationSignal
import ai.ellalin.lumaq.ui.camera.CameraLutPreviewView
import ai.ellalin.network.camera.CameraApiErrorType
import ai.ellalin.network.camera.CameraApiException
import ai.ellalin.network.camera.CameraAppVersionOffer

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.TextureView
import android.view.View
import android.view.ViewPropertyAnimator
import android.webkit.WebView


import app.relight.debug.AccountAuthService
import app.relight.debug.AliyunCaptchaBridge
import app.relight.debug.AuthCallback
import app.relight.debug.CameraFailureDispatcher
import app.relight.debug.SessionEndAction
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.analytics.ElapsedTime
import app.image.NativeBridgeHandler
import app.image.RelightCallback
import app.camera.CameraConfig
import app.camera.CameraController
import app.camera.MeteringState
import app.camera.PointOfInterestController
import app.camera6.CameraCaptureResourcePool
import app.camera6.CameraModeSheetController
import app.camera6.FilterCacheManager
import app.camera4.FilteredPreviewFrameStamp
import app.camera4.LutState
import app.camera.creative.CameraOverlayController
import codec.ResultCallback
import app.update.UpdatePopupController
import app.push.PushBootstrap
import app.relight.AsyncLoadHandle
import app.relight.DownloadPriority
import app.relight.DownloadProgress
import app.relight.LocalFaceParseAnalyzer
import app.relight.MobileRelightSyncResult
import app.relight.ModelDownloadCoordinator
import app.relight.ModelStatus
import app.relight.PhotoStore
import app.relight.RelightCancelledException
import app.relight.RelightIoException2
import app.relight.RelightPhotoFiles
import app.relight.RelightWebBridge
import app.relight.ScriptResultCallback
import app.relight.Snapshot
import analytics.sls.ContractLoader
import analytics.sls.SlsUploader
import analytics.sls.StoredRecord
import analytics.sls.UploadConnection
import analytics.sls.UploadResult
import app.camera3.DispatchRunnable
import app.camera3.DownloadState
import app.camera3.ImageSaver
import app.camera3.SaveImagesTask
import app.lumaq.support.LumaUtils
import app.util.Logger
import app.util.ThreadPools
import app.util.ToastUtils
import app.devicemodel.RelightSyncHelper

import ai.ellalin.lumaq.diagnostics.BinaryMessenger
import ai.ellalin.lumaq.diagnostics.ImageImportTask

import com.google.android.material.color.utilities.n_2
import com.google.mediapipe.tasks.core.Delegate

import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch

/**
 * target, payload and extra carry the job's inputs with no static type. Their meaning depends
 * entirely on taskKind, and run reads them only through casts inside the matching branch.
 */
class f_2(
    val target: Any?,
    val taskKind: Int,
    val payload: Any?,
    val extra: Any?,
) : Runnable {
    /**
     * Executes the task associated with the task kind.
     */
    override fun run() {
        // Kinds 6 to 27 have their own branch. Any other value, negative or larger, falls through
        // to the mode-sheet branch at the end.
        when (this.taskKind) {
            // A null TextureView leaves no surface to reopen into, so the camera is closed for
            // good. Otherwise the preview is rebuilt with a reason tagged by the error id, for
            // example "still_capture_42" for the id "42".
            6 -> {
                val controller = this.target as CameraController
                val textureView = this.payload as TextureView?
                val errorId = this.extra as String
                if (textureView == null) {
                    controller.closeCameraTerminal()
                } else {
                    controller.reopenPreviewAfterSessionFailure(textureView, "still_capture_$errorId", false, false)
                }
            }

            7 -> {
                val controller = this.target as PointOfInterestController
                val state = this.payload as MeteringState
                val config = this.extra as CameraConfig
                // Completes the metering lock with the version recorded in the passed state and
                // the reason "timeout".
                controller.onLockComplete(state.version, config, "timeout")
            }

            8 -> {
                val controller = this.target as CameraOverlayController
                val source = this.payload as String
                val onCollapsed = this.extra as ResultCallback
                // Only the sources "creative" and "slider" send an analytics event. Any other
                // source still collapses, but without tracking.
                if (source == "creative") {
                    AnalyticsTracker.track(AnalyticsEvent.CREATIVE_COLLAPSE_CLICK)
                } else if (source == "slider") {
                    AnalyticsTracker.track(AnalyticsEvent.SLIDER_COLLAPSE_CLICK)
                }
                controller.collapseThen(androidx.compose.runtime.snapshots.f_2<Unit>(onCollapsed, 4))
            }

            9 -> {
                val controller = this.target as CameraOverlayController
                val animation = this.payload as ViewPropertyAnimator
                val continuation = this.extra as androidx.compose.runtime.snapshots.f_2<*>
                // Only the animation still recorded as entryAnimator clears it and runs the
                // continuation. The end of a replaced animation is ignored.
                if (controller.entryAnimator === animation) {
                    controller.entryAnimator = null
                    continuation.invoke()
                }
            }

            // Gallery write failures are caught and logged rather than rethrown, so a failed save
            // does not throw out of run.
            10 -> {
                val context = this.target as Context
                val bytes = this.payload as ByteArray
                val fileName = this.extra as String
                runCatching {
                    ImageSaver.writeEncodedPngToGallery(
                        context = context,
                        bytes = bytes,
                        displayName = fileName,
                    )
                }
                    .onSuccess {
                        Logger.info(
                            "PolaroidAlbumAutoSaver",
                            "saveRelightPngIfNeeded: saved relight PNG, bytes=${bytes.size}",
                        )
                    }
                    .onFailure {
                        Logger.error(
                            "PolaroidAlbumAutoSaver",
                            "saveRelightPngIfNeeded: system album write failed.",
                            it,
                        )
                    }
            }

            12 -> ToastUtils.showToastWithCallback(
                this.target as Context,
                this.payload as CharSequence,
                0,
                this.extra as SaveImagesTask,
            )

            13 -> {
                val webView = this.target as WebView
                val callback = this.payload as RelightCallback
                val messenger = this.extra
                // The script clamps the slider value to 0..1 and scales it to a rounded percent,
                // so 1.4 gives 100 and 0.456 gives 46. It falls back to the stored lighting
                // intensity when no slider exists. The angle falls back to 0 when it is not finite
                // and is wrapped into 0..359, so -30 becomes 330 and 370 becomes 10. The JSON
                // string is delivered to a ScriptResultCallback that also holds the messenger.
                webView.evaluateJavascript(
                    "(function() {\n  var api = window.RelightWebClient;\n  var state = api && typeof api.getState === 'function' ? api.getState() : {};\n  var lighting = state && state.lightingState ? state.lightingState : {};\n  var slider = document.querySelector('.intensity-slider');\n  var orbit = document.querySelector('.orbit-guide[data-orbit-angle-deg]');\n  var rawStrength = slider ? Number(slider.value) : Number(lighting.intensity || 0);\n  var rawAngle = orbit\n    ? Number(orbit.getAttribute('data-orbit-angle-deg'))\n    : Number(lighting.orbitAngleDeg || 0);\n  var strength = Math.round(Math.max(0, Math.min(1, rawStrength)) * 100);\n  var angle = Math.round(Number.isFinite(rawAngle) ? rawAngle : 0) % 360;\n  if (angle < 0) { angle += 360; }\n  return JSON.stringify({ strength: strength, angle: angle });\n})();",
                    ScriptResultCallback(callback, messenger, 1),
                )
            }

            14 -> {
                val result = this.target as Result<*>
                val bridge = this.payload as RelightWebBridge
                // The flag is read before the try block so that the finally block can reset it on
                // every path, including the early return for cancellation.
                val closed = bridge.closed
                @Suppress("UNCHECKED_CAST")
                val callback = this.extra as (Boolean, String?) -> Unit
                try {
                    val error = result.exceptionOrNull()
                    // A RelightCancelledException ends the job silently, with no toast and no
                    // callback; the return still passes through finally.
                    if (error is RelightCancelledException) {
                        return
                    }
                    val cancellationSignal = bridge.cancellationSignal
                    val activity = bridge.activity
                    // Once the bridge's signal is cancelled, a finished save shows no toast and
                    // never invokes the callback.
                    if (!cancellationSignal.isCancelled()) {
                        if (result.isSuccess) {
                            ToastUtils.showToastResource(activity, R.string.relight_save_success)
                            callback.invoke(true, "")
                        }
                        // On failure the callback gets false and the exception message, or "save
                        // failed" when that message is null; on success it gets true and an empty
                        // string.
                        val failure = result.exceptionOrNull()
                        if (failure != null) {
                            Logger.error("LmLightBridge", "save relight modified image failed.", failure)
                            ToastUtils.showToastResource(activity, R.string.relight_save_failed)
                            callback.invoke(false, failure.message ?: "save failed")
                        }
                    }
                } finally {
                    // Runs even when the callback throws, so the bridge is never left marked as
                    // closed by this job.
                    closed.set(false)
                }
            }

            15 -> {
                val album = this.target as File
                val signature = this.payload as String
                val context = this.extra as Context
                runCatching {
                    // Prewarming stops, and any cached landmarker is released, when the album has
                    // no original image or already has face-parse JSON.
                    if (LocalFaceParseAnalyzer.findOriginalImage(album) == null) {
                        LocalFaceParseAnalyzer.releaseLandmarker("prewarm_no_source", null)
                        // Because runCatching is inline, this return leaves run itself, and the
                        // onFailure handler is not reached.
                        return
                    }
                    if (RelightPhotoFiles.readFaceParseJson(album) != null) {
                        LocalFaceParseAnalyzer.releaseLandmarker("prewarm_cache_exists", null)
                        return
                    }
                    val existingLandmarker = LocalFaceParseAnalyzer.cachedLandmarker
                    // If the owner is unchanged, reuse the existing landmarker.
                    if (existingLandmarker != null && LocalFaceParseAnalyzer.cachedOwner == signature) {
                        Logger.info(
                            "LocalFaceParseAnalyzer",
                            "MediaPipe Face Landmarker prewarm already ready: $signature",
                        )
                        return
                    }
                    // A landmarker held for a different owner is released before the new one
                    // replaces it in the cache.
                    if (existingLandmarker != null) {
                        LocalFaceParseAnalyzer.releaseLandmarker("prewarm_owner_changed", null)
                    }
                    val startTimeMs = SystemClock.elapsedRealtime()
                    LocalFaceParseAnalyzer.cachedLandmarker = LocalFaceParseAnalyzer.createLandmarker(
                        context = context.applicationContext,
                        delegate = Delegate.GPU,
                        delegateName = "GPU",
                    )
                    LocalFaceParseAnalyzer.cachedOwner = signature
                    val duration =
                        SystemClock.elapsedRealtime() - startTimeMs
                    // Prefers the init time reported by the new landmarker and falls back to the
                    // elapsed time measured around createLandmarker.
                    val initElapsedMs =
                        LocalFaceParseAnalyzer.cachedLandmarker?.initElapsedMs ?: duration
                    Logger.info(
                        "LocalFaceParseAnalyzer",
                        "MediaPipe Face Landmarker prewarmed: owner=$signature, delegate=GPU, init=${initElapsedMs}ms",
                    )
                }.onFailure { throwable ->
                    LocalFaceParseAnalyzer.releaseLandmarker("prewarm_failed", signature)
                    Logger.log(
                        5,
                        "LocalFaceParseAnalyzer",
                        "MediaPipe Face Landmarker prewarm failed: $signature",
                        throwable,
                    )
                }
            }

            16 -> {
                val store = this.target as PhotoStore
                val callback = this.payload as RelightCallback
                val result = this.extra as MobileRelightSyncResult
                // The busy flag is cleared before the callback runs, so the callback already sees
                // the store as free.
                store.busy.set(false)
                callback.invoke(result)
            }

            17 -> {
                val context = this.target as Context
                val downloadPriority = this.payload as DownloadPriority
                val job = this.extra as AsyncLoadHandle
                try {
                    // Downloads the model on the current thread. The outcome is stored on the job
                    // as either result or error, and the shared progress snapshot is updated under
                    // the coordinator lock.
                    val downloaded = ModelDownloadCoordinator.downloadNormalizedModel(
                        context, downloadPriority, job,
                    )
                    job.result = downloaded
                    Logger.info(
                        "NormalModelDownload",
                        "job complete: modelName=${downloaded.modelName}, versionCode=${downloaded.versionCode}, variant=${downloaded.variant}",
                    )
                    synchronized(ModelDownloadCoordinator.lock) {
                        ModelDownloadCoordinator.progressState = Snapshot(
                            status = ModelStatus.READY,
                            progressPercent = 100,
                        )
                    }
                } catch (throwable: Throwable) {
                    // Throwables that are not IOExceptions are wrapped with the original as the
                    // cause, so job.error always holds an IOException.
                    val exception =
                        throwable as? IOException
                            ?: IOException("Relight model task failed", throwable)
                    job.error = exception
                    synchronized(ModelDownloadCoordinator.lock) {
                        // A failed download still reports READY when a working model is already
                        // present; it reports FAILED only when there is none. The snapshot also
                        // carries the failure message and the active task's state and failure
                        // reason.
                        val status = if (ModelDownloadCoordinator.getWorkingModel(context) != null) {
                            ModelStatus.READY
                        } else {
                            ModelStatus.FAILED
                        }
                        val percent = ModelDownloadCoordinator.currentProgress()
                        val failureReason = exception.message
                        val activeTask = ModelDownloadCoordinator.activeTask
                        val state = activeTask?.state
                        val failureName = activeTask?.failureReason
                        ModelDownloadCoordinator.progressState =
                            Snapshot(status, percent, failureReason, state, failureName)
                    }
                    // RelightIoException2 failures skip the error log, but their error and
                    // snapshot are still recorded.
                    if (throwable !is RelightIoException2) {
                        Logger.error("NormalModelDownload", "Relight model task failed", exception)
                    }
                } finally {
                    synchronized(ModelDownloadCoordinator.lock) {
                        job.pending = false
                        // The active slot is cleared only while it still points at this job, so a
                        // newer job registered in the meantime keeps its slot.
                        if (ModelDownloadCoordinator.activeJob === job) {
                            ModelDownloadCoordinator.activeJob = null
                        }
                    }
                    // The latch is counted down after pending is cleared and result or error is
                    // set, so any thread woken by it sees the final job state.
                    job.latch.countDown()
                    // Deferred network work is resumed on every outcome, success or failure.
                    ModelDownloadCoordinator.resumeDeferredNetwork(context)
                }
            }

            18 -> {
                val activity = this.target as CapturedImageListActivity
                val deletedRelativePaths = this.payload as ArrayList<*>
                val relativePaths = this.extra as List<*>

                // Nothing is touched once the activity is finishing or destroyed.
                if (activity.isFinishing || activity.isDestroyed) return

                for (relativePath in deletedRelativePaths) {
                    LumaUtils.getRegistryForContext(activity).cancelForRecord(relativePath as String)
                }

                activity.exitSelectionMode()
                activity.loadRecords()

                // A toast appears when the number of deleted paths differs from the number
                // requested; for example, 3 requested and 2 deleted shows the failure message
                // once.
                if (deletedRelativePaths.size != relativePaths.size) {
                    ToastUtils.showToast(
                        activity,
                        activity.getString(R.string.polaroid_delete_failed),
                        0,
                    )
                }
            }

            19 -> {
                val cancellation = this.target as RelightCancellationSignal
                val activity = this.payload as PolaroidRelightActivity
                val progress = this.extra as DownloadProgress
                // Ignore progress once cancelled, destroyed, or no longer downloading.
                if (!cancellation.isCancelled() && !activity.isDestroyed &&
                    activity.status == DownloadState.DOWNLOADING
                ) {
                    // The percent is clamped, so 105 becomes 100 and -5 becomes 0. The view is
                    // refreshed only when the clamped value differs from the stored one, so
                    // repeated reports of the same percent cause no redraw.
                    val percent = progress.percent.coerceIn(0, 100)
                    if (percent != activity.modelDownloadPercent) {
                        activity.modelDownloadPercent = percent
                        activity.updateViewState()
                    }
                }
            }

            20 -> {
                val lutPreview = this.target as CameraLutPreviewView
                val lutRequest = this.payload as LutState
                val frameStamp = this.extra as FilteredPreviewFrameStamp
                // Apply the frame only if it still belongs to the latest request.
                val latestRequest = lutPreview.lutReference.get() as LutState?
                if (latestRequest?.requestKey != lutRequest.requestKey ||
                    lutPreview.latestGeneration.get() != lutRequest.requestKey.requestGeneration
                ) {
                    return
                }
                // The view becomes fully opaque, and the frame stamp reaches the listener, only
                // after both freshness checks pass. A null listener is skipped.
                lutPreview.alpha = 1f
                lutPreview.filteredFrameListener?.invoke(frameStamp)
            }

            21 -> {
                val account = this.target as AccountAuthService
                val action = this.payload as SessionEndAction
                val callback = this.extra as AuthCallback
                try {
                    action.endSession()
                    // The success notice is posted to the main thread rather than invoked on this
                    // worker thread.
                    ThreadPools.postToMain(DispatchRunnable(callback, 13))
                } catch (error: CameraApiException) {
                    // An UNAUTHORIZED error clears the local session and runs push bootstrap again
                    // with true before the failure is posted.
                    if (error.type == CameraApiErrorType.UNAUTHORIZED) {
                        account.session.clear()
                        PushBootstrap.bootstrap(account.appContext, true)
                    }
                    ThreadPools.postToMain(CameraFailureDispatcher(callback, error, 0))
                } catch (error: Exception) {
                    // Any other exception becomes an UNKNOWN CameraApiException, using "Unknown
                    // account error" when the exception has no message.
                    val fallback = CameraApiException.of(
                        CameraApiErrorType.UNKNOWN,
                        error.message ?: "Unknown account error",
                    )
                    ThreadPools.postToMain(CameraFailureDispatcher(callback, fallback, 1))
                }
            }

            22 -> {
                val manager = this.target as AliyunCaptchaBridge
                val event = this.payload as String?
                val token = this.extra as String?
                if (manager.handled.get() || event == null) return
                // Event names other than the four listed do nothing.
                when (event) {
                    "success" -> {
                        // A "success" event with a blank token is routed to the retry-failure
                        // handler instead of onSuccess.
                        if (token!!.isBlank()) {
                            manager.onRetryFailure.invoke()
                        } else {
                            manager.onSuccess.invoke(token)
                        }
                    }

                    "verifyFail" -> manager.onRetryFailure.invoke()
                    "loadFail" -> manager.onFailure.invoke()
                    "close" -> manager.onClose.invoke()
                }
            }

            23 -> {
                val syncHelper = this.target as RelightSyncHelper
                val application = this.payload as Application
                val controller = this.extra as UpdatePopupController
                try {
                    // Resolves the version offer on this thread and posts the result, which may be
                    // null, to the main thread. Only CancellationException is caught; it posts a
                    // different dispatch to the controller instead.
                    val versionDto: CameraAppVersionOffer? = syncHelper.resolveVersionOffer(
                        androidx.compose.runtime.snapshots.f_2(application, 27),
                    )
                    ThreadPools.postToMain(app.camera3.DispatchTask(versionDto, controller, 29))
                } catch (_: CancellationException) {
                    ThreadPools.postToMain(DispatchRunnable(controller, 27))
                }
            }

            24 -> {
                val uploader = this.target as SlsUploader
                val tick = this.payload as ElapsedTime
                val timestampMillis = tick.timestampMillis
                val tracker = this.extra as NativeBridgeHandler
                val appLogger = uploader.logger
                val store = uploader.batchStore
                val attemptGuard = uploader.state
                try {
                    // Upload permission is checked for this timestamp both before and after the
                    // event is built. A change during building keeps the record from being stored.
                    if (!uploader.canUpload(timestampMillis)) return
                    val userId = uploader.listener.currentUserId()
                    // The tracker's map is copied, so editing it leaves the tracker unchanged.
                    // "utdid" is always removed from the copy and is set back only when the
                    // current user id is non-blank.
                    val secondaryProperties = LinkedHashMap(tracker.secondaryProperties as Map<String?, String?>)
                    secondaryProperties.remove("utdid")
                    if (!userId.isNullOrBlank()) {
                        secondaryProperties.set("utdid", userId)
                    }
                    val event = NativeBridgeHandler.createAnalyticsEvent(
                        tracker.primaryProperties as String,
                        secondaryProperties,
                    )
                    if (!uploader.canUpload(timestampMillis)) return
                    val saveResult = uploader.serializer.buildRecord(
                        event,
                        tick,
                        System.currentTimeMillis(),
                    )
                    if (!saveResult.isSuccess()) {
                        // A build failure is counted under "accept" and a store failure under
                        // "storage", each with its result code.
                        appLogger.recordCount(saveResult.code, "accept")
                    } else {
                        val storeResult = store.put(saveResult.value as StoredRecord)
                        if (!storeResult.isSuccess()) {
                            appLogger.recordCount(storeResult.code, "storage")
                        } else {
                            // Uploads are batched with a 5000 ms delay only while the store holds
                            // fewer than 100 records and the values summed across all stored
                            // entries stay below 262,144. Otherwise the upload is scheduled with
                            // delay 0. For example, 99 records summing to 10,000 wait 5000 ms,
                            // while 100 records upload at once.
                            val shouldBatch = store.count() < 100 &&
                                store.entriesByFile.values.stream()
                                    .flatMap(n_2<Any?, java.util.stream.Stream<Any?>>(15))
                                    .mapToInt(
                                        com.google.protobuf.a_2(5),
                                    )
                                    .sum() < 262_144
                            uploader.scheduleUpload(
                                if (shouldBatch) 5000L else 0L,
                            )
                        }
                    }
                } finally {
                    // The attempt for this timestamp is released on every path, including both
                    // early returns from canUpload.
                    attemptGuard.releaseAttempt(timestampMillis)
                }
            }

            25 -> {
                val loader = this.target as ContractLoader
                val future = this.payload as CompletableFuture<UploadResult>
                val connection = this.extra as UploadConnection
                val context = loader.appContext
                // A future that is already completed skips binding entirely.
                if (future.isDone) return
                try {
                    val intent = Intent(context, SlsAnalyticsUploadService::class.java)
                    // Failure code 8 is used both when bindService returns false and when it
                    // throws a RuntimeException. A successful bind leaves the future incomplete in
                    // this job.
                    if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                        future.complete(UploadResult.failure(8))
                    }
                } catch (_: RuntimeException) {
                    future.complete(UploadResult.failure(8))
                }
            }

            26 -> {
                val importTask = this.target as ImageImportTask
                val latch = this.payload as CountDownLatch
                val reason = this.extra as String
                val pendingRelease = CameraCaptureResourcePool.pendingRelease
                val startTimeMs = SystemClock.elapsedRealtime()
                try {
                    // runCatching keeps a failed import from throwing out of the job. Failure logs
                    // the error, and success logs the elapsed milliseconds.
                    val result = runCatching { importTask.run() }
                    result.onFailure { throwable ->
                        Logger.error(
                            "CameraCaptureResourcePool",
                            "camera capture resource prewarm failed: reason=$reason",
                            throwable,
                        )
                    }
                    if (result.isSuccess) {
                        Logger.info(
                            "CameraCaptureResourcePool",
                            "camera capture resources prewarmed: reason=$reason, duration=${SystemClock.elapsedRealtime() - startTimeMs}ms",
                        )
                    }
                } finally {
                    // The latch is counted down whatever the import outcome, so threads waiting on
                    // it are released even after a failure.
                    latch.countDown()
                    // Clears the pool's pending slot only while it still holds this latch. The
                    // compare-and-set is retried as long as the slot still holds this latch, and
                    // the loop stops once it holds anything else, so a newer latch is never
                    // cleared.
                    while (!pendingRelease.compareAndSet(latch, null)) {
                        if (pendingRelease.get() !== latch) {
                            break
                        }
                    }
                }
            }

            27 -> {
                val manager = this.target as List<*>
                val coordinator = this.payload as FilterCacheManager
                val context = this.extra as Set<*>
                // Each item in the target list that is still among the coordinator's pending
                // requests is told the filter cache changed and receives the passed set.
                // Membership is checked under pendingLock, but the notification runs outside the
                // lock. runCatching swallows both cast failures and exceptions thrown by the
                // activity.
                for (metadata in manager) {
                    val isPending = synchronized(coordinator.pendingLock) {
                        coordinator.pendingRequests.contains(metadata)
                    }
                    if (isPending) {
                        runCatching {
                            (metadata as CameraCaptureActivity).onFilterCacheUpdated(context)
                        }
                    }
                }
            }

            else -> {
                val controller = this.target as CameraModeSheetController
                val alphaAnimImage = this.payload as View
                val continuation = this.extra as androidx.compose.runtime.d_2
                // Only the view still recorded as the previous preview container is cancelled,
                // removed and forgotten, and only then does the continuation run; a replaced view
                // does nothing.
                if (controller.previousPreviewContainer === alphaAnimImage) {
                    CameraModeSheetController.cancelAndRemoveView(alphaAnimImage)
                    controller.previousPreviewContainer = null
                    continuation.invoke()
                }
            }
        }
    }
}
