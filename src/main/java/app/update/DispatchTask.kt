/*
 * Runs several unrelated jobs through one Runnable. The opcode picks a branch in run, and that
 * branch casts receiver and argument to the types it expects, so a mismatched pair fails with
 * ClassCastException when the task runs rather than when it is built. Opcode 6 archives logs and
 * hands the result on by posting a new task with opcode 7, the only place a DispatchTask creates
 * another one. The shared LogShareCoordinator.shareInProgress flag is cleared either by opcode 6
 * when posting fails or by opcode 7 in a finally block. Any opcode outside 0 to 12 throws the
 * argument as a Violation.
 */
package app.update

import ai.ellalin.lumaq.CameraCaptureActivity
import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.albumimport.LQAlbumListActivity
import ai.ellalin.lumaq.analytics.sls.SlsAnalyticsUploadService
import ai.ellalin.lumaq.campaign.LumaQCampaignActivity
import ai.ellalin.lumaq.diagnostics.PayloadSupplier
import ai.ellalin.lumaq.diagnostics.UploadResult
import analytics.sls.ContractLoader
import analytics.sls.UploadConnection
import android.app.Activity
import android.content.Context
import android.os.Process
import android.view.View
import androidx.compose.runtime.d_2
import androidx.fragment.app.strictmode.FragmentStrictMode
import androidx.fragment.app.strictmode.Violation
import app.album2.PickerResult
import app.analytics.AnalyticsManager
import app.analytics.EventIdentifier
import app.analytics.InitResult
import app.analytics.ProviderId
import app.camera.PhotoCaptureState
import app.camera3.CameraResultHandler
import app.camera6.BlurPreviewOverlay
import app.camera6.CameraModeIconCatalog
import app.camera6.CameraModeIconManifestEntry
import app.camera6.CameraModeSheetController
import app.camera6.DownloadRequest
import app.camera6.FilterCacheManager
import app.camera6.StableErrorException
import app.camera6.StableErrorException2
import app.model.ModelEntry
import app.gesture.model.ErrorCode2
import app.gesture.model.Failure
import app.gesture.model.PipelineState
import app.gesture.model.VisionException
import app.gesture.model.VisionResult
import app.logshare.LogShareCoordinator
import app.lumaq.support.LumaUtils
import app.util.Logger
import app.util.ThreadPools
import app.util.ToastUtils
import app.vision.FrameScheduler
import app.vision.Pending
import diagnostics.Tracer
import eightbitlab.com.blurview.BlurView
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

/**
 * receiver and argument are untyped, so each opcode relies on its caller to have paired them with
 * the types its branch casts to.
 */
class DispatchTask(
    val receiver: Any?,
    val argument: Any?,
    val opcode: Int,
) : Runnable {
    /**
     * Each branch returns on its own; the else branch is the only one that ends by throwing
     * deliberately.
     */
    override fun run() {
        when (opcode) {
            0 -> {
                val activity = this.receiver as CameraCaptureActivity
                val update = this.argument as InternalApkUpdate
                // A finishing or destroyed activity cannot host a dialog, so in that case nothing
                // is shown and tunnelActive stays unchanged.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val title = activity.getString(R.string.internal_update_title)
                    val str = activity.getString(
                        R.string.internal_update_message,
                        update.versionName,
                        "1.5.9"
                    )
                    val later = activity.getString(R.string.internal_update_later)
                    val download = activity.getString(R.string.internal_update_download)
                    LumaUtils.showOptionsDialog(
                        activity, title, str,
                        later,
                        download,
                        null, d_2(activity, update, 25),
                        null, null, null, null
                    )
                    // Set only after the dialog has been requested, so the flag records that the
                    // prompt was actually offered.
                    tunnelActive.set(true)
                }
                return
            }
            1 -> {
                val currentPosition = this.receiver as PickerResult?
                val activity = this.argument as LQAlbumListActivity
                // A null picker result skips the scroll, but the fast-scroll bar is still
                // refreshed against whatever position the list already has.
                if (currentPosition != null) {
                    activity.scrollToAsset(currentPosition.currentAssetId)
                }
                // The fast-scroll position and indicator are updated after scrollToAsset so they
                // reflect the asset just scrolled to.
                activity.updateFastScrollPosition()
                activity.updateFastScrollIndicator()
                return
            }
            2 -> {
                (this.receiver as AnalyticsManager).eventSink.onFailed(
                    ProviderId.QT,
                    this.argument as InitResult
                )
                return
            }
            // Finishes one processed frame, decides whether its result is still valid, and chains
            // the next queued frame so that only one frame is processed at a time.
            3 -> {
                val scheduler = this.receiver as FrameScheduler
                val pendingFrame = this.argument as Pending
                // Every failure becomes a Failure result. A VisionException is kept as is; any
                // other Throwable is wrapped with INFERENCE_FAILED_PIPELINE, so the callback
                // always receives a value.
                var visionResult: VisionResult = try {
                    scheduler.process(pendingFrame.frame)
                } catch (exc: VisionException) {
                    Failure(exc)
                } catch (exc: Throwable) {
                    Failure(
                        VisionException(
                            ErrorCode2.INFERENCE_FAILED_PIPELINE,
                            "StarCollageVision pipeline inference failed.",
                            exc
                        )
                    )
                }
                var nextFrame: Pending? = null
                var discardedResult = false
                synchronized(scheduler.lock) {
                    // The result counts only if no reset happened since the frame was submitted
                    // (epoch equals resetCount), the pipeline is still READY, and no newer
                    // generation replaced it. For example, epoch 3 against resetCount 4 goes to
                    // the stale branch.
                    if (pendingFrame.epoch == scheduler.resetCount && scheduler.state == PipelineState.READY && scheduler.lastGeneration == pendingFrame.generation) {
                        val queued = scheduler.pendingFrame
                        if (queued != null) {
                            // The scheduled flag is left true here because the queued frame takes
                            // over the running slot; clearing it only when nothing is queued lets
                            // a later submit start a new run.
                            scheduler.pendingFrame = null
                            nextFrame = queued
                        } else {
                            scheduler.scheduled = false
                        }
                    } else {
                        val state = scheduler.state
                        // Only RELEASED triggers the idle callback below. A stale result in any
                        // other state is still replaced by discardedResult.
                        discardedResult = state == PipelineState.RELEASED
                        val queued = scheduler.pendingFrame
                        // A frame queued after a reset is still run when the pipeline is READY, so
                        // a reset does not strand pending work.
                        if (state == PipelineState.READY && queued != null) {
                            scheduler.pendingFrame = null
                            scheduler.scheduled = true
                            nextFrame = queued
                        } else {
                            scheduler.scheduled = false
                        }
                        visionResult = scheduler.discardedResult()
                    }
                }
                // The callback runs outside the lock, and its exceptions are swallowed so that a
                // failing consumer cannot stop the release notice or the next frame.
                try {
                    pendingFrame.callback(visionResult)
                } catch (e: Throwable) {
                }
                if (discardedResult) {
                    scheduler.onReleasedAndIdle()
                }
                val frameToRun = nextFrame
                if (frameToRun != null) {
                    // Enqueueing happens after the lock is released and after the callback, which
                    // keeps results delivered in submission order.
                    scheduler.enqueue(frameToRun)
                }
                return
            }
            4 -> {
                val contractLoader = this.receiver as ContractLoader
                val uploadConnection = this.argument as UploadConnection
                try {
                    // Android's unbindService throws IllegalArgumentException for a connection
                    // that is not bound, so a repeated unbind ends quietly.
                    contractLoader.appContext.unbindService(uploadConnection)
                    return
                } catch (e: IllegalArgumentException) {
                    return
                }
            }
            5 -> {
                val service = this.receiver as SlsAnalyticsUploadService
                val unbindedMarker = this.argument as AtomicBoolean
                // The process is killed only while the marker is still false; once it has been
                // set, this task does nothing.
                if (!unbindedMarker.get()) {
                    service.producer?.cancelAll()
                    Process.killProcess(Process.myPid())
                }
                return
            }
            6 -> {
                val context = this.receiver as Context
                val activity = this.argument as Activity
                val shareInProgress = LogShareCoordinator.shareInProgress
                var archiveResult: UploadResult
                try {
                    archiveResult = LogShareCoordinator.archiveLogs(context)
                } catch (th: Throwable) {
                    Logger.error("AppLogShareCoordinator", "shareLogs: unexpected archive failure", th)
                    // Non-Exception throwables such as Errors are wrapped in an IOException so
                    // UploadResult always carries an Exception.
                    archiveResult = UploadResult(false, null, 0, if (th is Exception) th else IOException(
                        "Unexpected log archive failure",
                        th
                    ))
                }
                try {
                    // If posting fails, opcode 7 never runs to clear shareInProgress, so it is
                    // cleared here instead; otherwise another share would stay blocked.
                    if (!ThreadPools.postToMain(
                            DispatchTask(
                                activity,
                                archiveResult,
                                7
                            )
                        )
                    ) {
                        shareInProgress.set(false)
                        Logger.error("AppLogShareCoordinator", "shareLogs: unable to post archive result to main thread")
                        return
                    }
                    return
                } catch (e: Throwable) {
                    shareInProgress.set(false)
                    Logger.error("AppLogShareCoordinator", "shareLogs: unable to deliver archive result", e)
                    return
                }
            }
            7 -> {
                val activity = this.receiver as Activity
                val archiveResult = this.argument as UploadResult
                val shareInProgress = LogShareCoordinator.shareInProgress
                try {
                    // The block yields a string resource id to show as a failure toast, or null
                    // when there is nothing to report (share started, or activity gone).
                    val failureMessage: Int? = try {
                        if (activity.isFinishing || activity.isDestroyed) {
                            Logger.info("AppLogShareCoordinator", "shareLogs: skip share because activity is unavailable")
                            null
                        } else if (archiveResult.done) {
                            // A successful result is expected to carry the archive File in
                            // callbackLatch; a null there is treated as a failure rather than
                            // shared.
                            val file = archiveResult.callbackLatch as File?
                            if (file == null) {
                                Logger.error("AppLogShareCoordinator", "shareLogs: successful archive result has no output file")
                                R.string.settings_share_logs_failed
                            } else {
                                LogShareCoordinator.shareArchive(activity, file)
                                null
                            }
                        } else {
                            R.string.settings_share_logs_failed
                        }
                    } catch (e: Throwable) {
                        Logger.error("AppLogShareCoordinator", "shareLogs: unable to finish share", e)
                        R.string.settings_share_logs_failed
                    }
                    if (failureMessage != null) {
                        // A failure while showing the toast is ignored
                        try {
                            ToastUtils.showToast(activity, activity.getString(failureMessage), 0)
                        } catch (e: Throwable) {
                        }
                    }
                } finally {
                    // The finally block clears the flag even if logging or the toast throws,
                    // ending the share begun by opcode 6.
                    shareInProgress.set(false)
                }
                return
            }
            8 -> {
                val activity = this.receiver as LumaQCampaignActivity
                val reloadCounter = activity.loadCounter
                val campaign = this.argument as ModelEntry
                val url = campaign.contentUrl

                val state = activity.analyticsState
                val event = campaign.extra as EventIdentifier
                // The event is recorded as pending only before the page has been exposed; after
                // exposure an existing pendingTrack is left unchanged.
                if (!state.exposed) {
                    state.pendingTrack = event
                }

                val trackState = activity.analyticsState
                val content = ModelEntry(
                    campaign.name as String,
                    url,
                    campaign.items as String,
                    campaign.version,
                    trackState.activeTrack ?: trackState.pendingTrack
                )

                activity.campaignData = content

                activity.contentUrl.value = url
                activity.resetState()
                // The counter rises by one on every call, so reloading the same URL still produces
                // a changed value.
                reloadCounter.intValue = reloadCounter.intValue + 1
                return
            }
            9 -> {
                val blurPreviewOverlay = this.receiver as BlurPreviewOverlay
                // The finally block runs the auto-dismiss check even when the wrapped action
                // throws, and that exception still propagates.
                try {
                    (this.argument as Runnable).run()
                    return
                } finally {
                    // Only a shown overlay with autoDismiss enabled is marked touched and offered
                    // for dismissal.
                    if (blurPreviewOverlay.shown && blurPreviewOverlay.autoDismiss) {
                        blurPreviewOverlay.touched = true
                        blurPreviewOverlay.autoDismissIfEligible()
                    }
                }
            }
            10 -> {
                val photoCaptureState = this.receiver as PhotoCaptureState
                val cameraResultHandler = this.argument as CameraResultHandler

                val activity = cameraResultHandler.activity
                // The view is hidden when no recording is active or when the image stream is
                // empty, so it stays visible only while recording with data.
                if (!activity.isRecording || activity.imageStream.size == 0) {
                    (photoCaptureState.jpegBytes as View).visibility = View.GONE
                }
                return
            }
            11 -> {
                val cache = this.receiver as FilterCacheManager
                val download = this.argument as DownloadRequest
                val downloadSpan = Tracer.begin(
                    CameraModeIconCatalog.manifest,
                    PayloadSupplier(download.modeId, 1, cache.environmentName, download.refreshReason)
                )
                // The cache key joins mode id, config version, filters version and generation. For
                // example, mode "portrait", config 3, filters 7 and generation 2 give
                // "portrait|3|7|2".
                val key = "${download.modeId}|${download.version.configVersion}|${download.version.filtersVersion}|${download.generation}"
                val payload: ByteArray
                try {
                    val downloader = cache.downloader
                    val url = URL(download.sourceUrl)
                    payload = downloader.fetchBytes(url)
                    // If the request went stale during the fetch, the span is cancelled rather
                    // than failed, because the download was superseded and nothing went wrong.
                    if (!cache.isEntryCurrent(download)) {
                        downloadSpan.cancel()
                        return
                    }
                    // Payloads above 2 MiB are rejected
                    if (payload.size > 2_097_152) {
                        downloadSpan.fail("payload_too_large")
                        return
                    }
                    cache.payloadValidator.validateImageBytes(payload)
                } catch (e: StableErrorException2) {
                    downloadSpan.fail(e.stableErrorCode)
                    return
                } catch (e: StableErrorException) {
                    downloadSpan.fail(e.stableErrorCode)
                    return
                } catch (e: IOException) {
                    downloadSpan.fail("network_failed")
                    return
                } catch (e: RuntimeException) {
                    downloadSpan.fail("network_failed")
                    return
                }
                // Any IOException or RuntimeException from writePayload is reported as
                // cache_write_failed, separately from fetch errors.
                val file = try {
                    cache.storage.writePayload(key, payload)
                } catch (e: IOException) {
                    downloadSpan.fail("cache_write_failed")
                    return
                } catch (e: RuntimeException) {
                    downloadSpan.fail("cache_write_failed")
                    return
                }
                try {
                    // The written file must exist and match the payload length byte for byte; a
                    // short or missing file is deleted and counted as a write failure.
                    if (file.isFile && file.length() == payload.size.toLong()) {
                        var previousEntry: CameraModeIconManifestEntry? = null
                        var superseded = false
                        var writeFailed = false
                        // operationLock is taken first and stateLock inside it; any other code
                        // that takes both must use the same order.
                        synchronized(cache.operationLock) {
                            val updatedEntries = synchronized(cache.stateLock) {
                                // The entry is stale if the cache generation moved on or the mode
                                // now points at a different URL; in that case nothing is written.
                                if (cache.generation == download.generation && cache.iconUrls[download.modeId] == download.sourceUrl) {
                                    previousEntry = cache.cachedEntries[download.modeId]
                                    // A copy is edited so that cachedEntries keeps its old
                                    // contents until the manifest has been persisted, and
                                    // LinkedHashMap keeps insertion order.
                                    val entries = LinkedHashMap(cache.cachedEntries)
                                    entries[download.modeId] = CameraModeIconManifestEntry(
                                        download.modeId,
                                        download.sourceUrl,
                                        download.version,
                                        key
                                    )
                                    superseded = false
                                    entries
                                } else {
                                    superseded = true
                                    null
                                }
                            }
                            if (updatedEntries != null) {
                                try {
                                    // The manifest is written before cachedEntries is swapped, so
                                    // memory never refers to entries the manifest lacks; a failed
                                    // write leaves the old map in place.
                                    cache.storage.writeManifest(updatedEntries)
                                    synchronized(cache.stateLock) {
                                        cache.cachedEntries = updatedEntries
                                    }
                                } catch (e: IOException) {
                                    writeFailed = true
                                }
                            }
                        }
                        if (superseded) {
                            // A superseded download deletes its freshly written payload, since no
                            // manifest entry will ever reference that key.
                            cache.storage.delete(key)
                            downloadSpan.cancel()
                            return
                        }
                        if (writeFailed) {
                            cache.storage.delete(key)
                            downloadSpan.fail("cache_write_failed")
                            return
                        }
                        downloadSpan.finish()
                        // Listeners are told about the mode only after the manifest and the
                        // in-memory map both hold the new entry.
                        cache.notifyListeners(setOf(download.modeId))
                        val previousKey = previousEntry?.cacheKey
                        // The old payload is deleted only when its key differs, so re-caching
                        // under the identical key never removes the file just written.
                        if (previousKey != null && previousKey != key) {
                            cache.storage.delete(previousKey)
                            return
                        }
                        return
                    }
                    cache.storage.delete(key)
                    downloadSpan.fail("cache_write_failed")
                    return
                } catch (e: StableErrorException2) {
                    cache.storage.delete(key)
                    downloadSpan.fail(e.stableErrorCode)
                    return
                } catch (e: StableErrorException) {
                    cache.storage.delete(key)
                    downloadSpan.fail(e.stableErrorCode)
                    return
                } catch (e: IOException) {
                    cache.storage.delete(key)
                    downloadSpan.fail("network_failed")
                    return
                } catch (e: RuntimeException) {
                    cache.storage.delete(key)
                    downloadSpan.fail("network_failed")
                    return
                }
            }
            12 -> {
                val controller = this.receiver as CameraModeSheetController
                val blurView: View = this.argument as BlurView
                // detailShown is changed under the controller's monitor so other code
                // synchronizing on the controller sees it consistently.
                synchronized(controller) {
                    controller.detailShown = false
                }
                // The view is redrawn only if it is still the controller's current blur view and
                // is visible; a replaced or hidden view is skipped.
                if (blurView === controller.blurView && blurView.visibility == View.VISIBLE) {
                    blurView.invalidate()
                }
                return
            }
            else -> {
                // FragmentStrictMode's penalty-death step: the violation is thrown.
                throw this.argument as Violation
            }
        }
    }

}
