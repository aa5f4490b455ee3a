/*
 * Runs one of many unrelated jobs, chosen by an integer kind, on four untyped arguments, so that
 * one Runnable class can be posted to worker executors or to the main thread. Each branch of run()
 * casts the four slots to the types that kind expects, so whoever creates an instance must fill
 * them in that order and with those types, or a ClassCastException is thrown when the job runs.
 * Some kinds hand work on to others: kind 5 saves off the main thread and then posts a kind 6
 * instance that carries the Result. Kinds 11, 12 and 13 read an album Uri, render it through the
 * current camera mode and save a record with previews and metadata. Each then either reports the
 * new record or deletes it and reports the failure. The private extensions below the class map the
 * names used here onto the members that the other classes actually hold.
 */
package ai.ellalin.lumaq.diagnostics

import ai.ellalin.lumaq.CameraCaptureActivity
import ai.ellalin.lumaq.PolaroidWatermarkEditActivity
import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.relight.RelightCancellationSignal
import ai.ellalin.network.camera.CameraLogStsCredentialsValidator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.RemoteException
import android.os.SystemClock
import android.webkit.WebView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.preload.BasePreloadManager
import androidx.media3.exoplayer.source.preload.PreloadException
import app.lumaq.support.LumaUtils as AppAssets
import app.relight.ScriptResultCallback as BridgeValueCallback
import app.relight.RelightWebBridge as LightBridge
import app.relight.KeepPageMaterial as MaterialPreset
import app.relight.PhotoStore as MobileRelightSync
import app.relight.LocalFaceParseAnalyzer
import ai.ellalin.lumaq.PolaroidPhotoPreviewActivity
import app.relight.RelightApiClient as RelightSyncClient
import app.relight.PreparedMobileRelightSync as SyncPayload
import app.relight.MobileRelightSyncResult
import app.selrodex.CacheEntry
import app.selrodex.CacheFileStore
import app.selrodex.CacheKey
import app.selrodex.CacheFileJson as CacheRecord
import app.selrodex.PositionEvents
import app.selrodex.FailureLogSupplier
import capture.EditorClickListener
import app.camera3.PhotoBatchTask as FinishAction
import app.camera3.ImageSaver
import app.camera3.ImportResultCallback as RawImportCallback
import capture.UiAction
import com.google.android.datatransport.TransportScheduleCallback
import com.google.android.datatransport.runtime.EventInternal
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler
import com.google.common.base.Predicate
import app.camera.Strings as LogFormat
import app.camera.ValueRegistry as MemoryCache
import app.relight.debug.RuntimeEnvironment as Environment
import gpu.raw.StreetRRuntime as GlContext
import gpu.raw.BitmapTextureCache as LutUploader
import gpu.raw.SourceEffect
import gpu.raw.StreetRRuntime as StyleLutUploader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference
import kotlin.io.copyTo
import kotlin.io.deleteRecursively
import app.image.RelightCallback as SyncResultListener
import app.gesture.model.VisionObservation as MaskFrame
import app.imaging.RelightSupport as MediaTools
import media.PipelineWarmup
import app.camera6.OutputRatio as AspectRatio
import app.camera6.CameraCategory
import app.camera6.CameraModeDefinition as CameraMode
import app.camera6.CameraModeRuntimeState as CameraModeState
import modes.ModeApplyResult
import support.PipelineUtils
import app.camera6.ExportNames as ModeNames
import app.camera6.PhotoProcessor as ShaderPrewarmer
import app.render.CameraModeFilterRequest as FilterRenderRequest
import app.render.CameraModeFilterService as FilterRenderer
import app.render.RawPostDevelopProcessor as LutCatalog
import app.render.NormalPhotoProcessor
import app.render.OfflineRawRenderer
import app.render.ProcessedCameraJpegInput as ProcessedJpeg
import app.render.JpegProcessor as ProcessedJpegDecoder
import app.render.RawOfflineRenderRequest as RawRenderRequest
import app.render.InputScalingMode as RenderSizing
import app.update.TunnelConnection
import app.imaging.ImageFileFormat as FileTypeInfo
import records.ImportRecovery
import app.filter.PolaroidRecord
import app.filter.PolaroidRecordStore
import app.filter.RecordLookup
import app.filter.RelightResult as RelightAvailability
import activity.RouteTarget as ResolveAttempt
import activity.RouteRuntime as ResolveCoordinator
import activity.PendingRoute as ResolveKey
import app.tasks.PreviewPipeline as MaskPublisher
import app.devicemodel.RelightSyncHelper as StateHolder
import app.util.Logger
import app.util.ThreadPools
import app.util.ToastUtils
import tasks.WarmupTask
import app.camera.Strings
import androidx.media3.exoplayer.analytics.x_2
import app.render.CameraModeFilterPreviewResult
import app.render.CameraPostProcessResourceHints
import app.render.ModeResources
import app.render.ProcessedCameraJpegSourceInfo
import app.render.ProcessingStep
import app.render.RawOfflineRenderResult
import app.render.ResourceDescriptor
import app.render.ResourceRegistry
import org.json.JSONObject
import diagnostics.TraceSpan
import diagnostics.Tracer
import app.analytics.AnalyticsTracker
import app.analytics.AnalyticsEvent
import analytics.ImportResultHandler
import app.album.CameraUtils
import app.analytics.AnalyticsManager
import app.analytics.ElapsedTime
import app.analytics.ProviderSlot
import app.analytics.ResultCode
import app.consent.ConsentGate
import app.image.NativeBridgeHandler

/**
 * Runnable that performs one of several background or main-thread tasks, selected by [kind],
 * on the four arguments it was created with.
 */
class ImageImportTask(
    val kind: Int,
    val firstArg: Any?,
    val secondArg: Any?,
    val thirdArg: Any?,
    val fourthArg: Any?,
) : Runnable {

    /**
     * Fixes kind to 3, the relight face precheck. The lookup parameter is neither stored nor used.
     */
    constructor(
        lookup: RecordLookup,
        firstArg: Context,
        secondArg: File,
        thirdArg: PolaroidRecord,
        fourthArg: EditorClickListener,
    ) : this(3, firstArg, secondArg, thirdArg, fourthArg)

    /**
     * The casts from Any? to generic and function types cannot be checked at runtime. A wrongly
     * typed argument therefore fails only where it is first used, not at the cast.
     */
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Any kind without its own branch, including 1, 2, negatives and anything above 19, falls
        // to the else branch and is treated as a mask publish.
        when (kind) {
            0 -> {
                // Kind 0 reads a snapshot of events from a file descriptor passed across a binder
                // and uploads it. It then reports a status and two counts through an optional
                // remote callback.
                val binder = firstArg as SlsUploadServiceStub
                val extras = secondArg as Bundle
                val descriptor = thirdArg as ParcelFileDescriptor
                val resultCallback = fourthArg as ISlsUploadCallback?
                val context = binder.service
                // 0: success, 1: SlsAuthorizationException, 2: any other failure
                var status = 2
                // Both counts stay 0 when validation, the range check or the upload throws. The
                // callback then gets status 1 or 2 with zero counts.
                var uploadedCount = 0
                var skippedCount = 0
                try {
                    // The nested use blocks close the stream and the descriptor on every exit,
                    // including when validation throws before anything is read.
                    descriptor.use {
                        FileInputStream(it.fileDescriptor).use { input ->
                            val response = SlsUploadHelper.responseFromBundle(extras)
                            // Credentials are checked against the current wall-clock time before
                            // the stream is touched. If validation throws, nothing is read or
                            // uploaded.
                            CameraLogStsCredentialsValidator.validate(response, System.currentTimeMillis())
                            // A missing key yields -1. The range check rejects it just like 0 or
                            // any count above one million, and the IOException ends up as status
                            // 2.
                            val expectedCount = extras.getInt("expected_event_count", -1)
                            if (expectedCount < 1 || expectedCount > 1000000) {
                                throw IOException("invalid_snapshot_event_count")
                            }
                            val outcome = SlsUploadHelper.uploadSnapshot(context.applicationContext, response, input, expectedCount)
                            // The outcome's width and height fields carry the uploaded and skipped
                            // counts.
                            uploadedCount = outcome.width
                            skippedCount = outcome.height
                        }
                    }
                    // Reached only when validation, the range check and the upload have all
                    // returned without throwing.
                    status = 0
                } catch (e: SlsAuthorizationException) {
                    status = 1
                } catch (e: Throwable) {
                    // Throwable rather than Exception is caught, so Errors also map to status 2
                    // and the callback is still reached.
                    status = 2
                }
                if (resultCallback != null) {
                    // A RemoteException from the remote callback, for example when the other
                    // process has died, is swallowed. The job ends the same way either way.
                    try {
                        resultCallback.reportCounts(status, uploadedCount, skippedCount)
                    } catch (e: RemoteException) {
                    }
                }
            }
            // Kind 3 runs a face parse over the photo directory and maps the outcome plus the
            // record's stored state to a relight availability. The availability is handed to the
            // listener on the main thread.
            3 -> {
                val context = firstArg as Context
                val file = secondArg as File
                val record = thirdArg as PolaroidRecord
                val listener = fourthArg as EditorClickListener
                // A new cancellation signal is created for this call and nothing here cancels it.
                // Any exception from the analyzer is kept in the Result instead of escaping the
                // worker.
                val precheck = runCatching {
                    LocalFaceParseAnalyzer.analyzePhotoDir(context.applicationContext, file, RelightCancellationSignal())
                }
                val failure = precheck.exceptionOrNull()
                // The checks run in order. Without a true "success" flag the result is NO_FACE,
                // even when filter output exists. Otherwise existing filter output gives READY,
                // then a pending negative gives NEGATIVE_PENDING, and anything else gives
                // MISSING_NEGATIVE. A result without the key counts as false.
                val availability = if (failure == null) {
                    if (!precheck.getOrThrow().optBoolean("success", false)) {
                        RelightAvailability.NO_FACE
                    } else if (PolaroidPhotoPreviewActivity.hasFilterOutput(record)) {
                        RelightAvailability.READY
                    } else if (ImageSaver.isNegativePending(record.id)) {
                        RelightAvailability.NEGATIVE_PENDING
                    } else {
                        RelightAvailability.MISSING_NEGATIVE
                    }
                } else {
                    // The analyzer failure is logged at level 5 with the record id and not
                    // rethrown. The listener still receives FAILED.
                    Logger.log(5, "PolaroidPhotoOperation", "shared relight face precheck failed: " + record.id, failure)
                    RelightAvailability.FAILED
                }
                // Delivery is posted to the main thread, so the listener is never invoked on this
                // worker.
                ThreadPools.postToMain(androidx.constraintlayout.motion.widget.a_2(listener, availability, 19))
            }
            // Kind 4 evaluates a script in the WebView and routes the result string through a
            // callback tagged with callbackId to onResult. WebView calls must run on the thread
            // that owns the WebView, so this instance has to be run there.
            4 -> {
                val webView = firstArg as WebView
                val script = secondArg as String
                val callbackId = thirdArg as String
                val onResult = fourthArg as (String) -> Unit
                webView.evaluateJavascript(script, BridgeValueCallback(callbackId, onResult, 0))
            }
            // Kind 5 runs off the main thread. It decodes a data-URL image and saves it as a PNG
            // for the preset's material to the system album, then posts kind 6 with the outcome.
            5 -> {
                val bridge = firstArg as LightBridge
                val imageData = secondArg as String
                val preset = thirdArg as MaterialPreset
                val onDone = fourthArg as (Boolean, String?) -> Unit
                val signal = bridge.cancellationSignal
                // When the bridge is already cancelled, nothing is saved, the in-progress flag
                // stays untouched and onDone is never called.
                if (signal.isCancelled()) {
                    Logger.info("LmLightBridge", "skip preset system album save after cancellation")
                } else {
                    // The flag is raised before the save and lowered only in kind 6's finally
                    // block, so it stays true across the hop to the main thread.
                    bridge.albumSaveInProgress.set(true)
                    // runCatching puts both a cancellation thrown by the check and any save
                    // failure into one Result for kind 6.
                    val saved = runCatching {
                        // Cancellation is checked a second time just before the decode, because it
                        // may have been requested between the earlier check and this point.
                        signal.throwIfCancelled("preset_export_decode")
                        bridge.presetSystemAlbumExporter.savePngFromDataUrl(imageData, preset.materialId)
                    }
                    // The same bridge, preset and callback go on to kind 6 with the Result in the
                    // second slot, matching the casts there.
                    ThreadPools.postToMain(ImageImportTask(6, bridge, saved, preset, onDone))
                }
            }
            // Kind 6 runs on the main thread. It reports a save result from kind 5 with a toast
            // and onDone, and always lowers the in-progress flag.
            6 -> {
                val bridge = firstArg as LightBridge
                val inProgress = bridge.albumSaveInProgress
                val saved = secondArg as Result<*>
                val preset = thirdArg as MaterialPreset
                val onDone = fourthArg as (Boolean, String?) -> Unit
                try {
                    val signal = bridge.cancellationSignal
                    val activity = bridge.activity
                    // Cancellation after the save leaves through finally, so the flag is cleared
                    // but no toast is shown and onDone is not called, even though the file may
                    // already be saved.
                    if (signal.isCancelled()) {
                        return
                    }
                    if (saved.isSuccess) {
                        // On success the Result holds the saved URI as a string. Here it is only
                        // logged.
                        val savedUri = saved.getOrNull() as String
                        Logger.info(
                            "LmLightBridge",
                            "saved preset relight PNG to system album: material=" + preset.materialId + ", uri=" + savedUri,
                        )
                        ToastUtils.showToastResource(activity, R.string.relight_save_success)
                        onDone.invoke(true, "")
                    }
                    // A Result is either a success or a failure, so at most one of the two
                    // reporting blocks runs for it.
                    val failure = saved.exceptionOrNull()
                    if (failure != null) {
                        Logger.error("LmLightBridge", "save preset relight PNG to system album failed.", failure)
                        ToastUtils.showToastResource(activity, R.string.relight_save_failed)
                        // A failure without a message is reported to onDone as "save failed".
                        onDone.invoke(false, failure.message ?: "save failed")
                    }
                } finally {
                    // This runs on every exit, including the cancelled return and a callback or
                    // toast that throws, so a later save is never blocked by a stale flag.
                    inProgress.set(false)
                }
            }
            // Kind 7 runs a call on this thread and hands back its value or its throwable through
            // the two references. It then opens the latch so that a thread waiting on it can read
            // them.
            7 -> {
                val resultRef = firstArg as AtomicReference<Any?>
                val call = secondArg as () -> Any?
                val errorRef = thirdArg as AtomicReference<Throwable?>
                val latch = fourthArg as CountDownLatch
                try {
                    // A call that returns null leaves resultRef at null, just as a failure does.
                    // The waiter has to read errorRef to tell the two apart.
                    resultRef.set(call.invoke())
                } catch (e: Throwable) {
                    errorRef.set(e)
                } finally {
                    // countDown sits in finally, so the waiter is released even when the call
                    // throws an Error.
                    latch.countDown()
                }
            }
            // Kind 8 builds a sync payload for one record and submits it to the current
            // environment's sync endpoint. It then deletes the payload's temporary files and posts
            // the result to the listener on the main thread.
            8 -> {
                val sync = firstArg as MobileRelightSync
                val recordId = secondArg as String
                val sessionId = thirdArg as String
                val listener = fourthArg as SyncResultListener
                // The payload is held outside runCatching so its temporary root can still be
                // removed when the submit fails after the payload was built.
                var payload: SyncPayload? = null
                val outcome = runCatching {
                    val appContext = sync.appContext
                    // A fresh holder is created for every run and filled with the photo directory,
                    // the index and the application context before the payload is built from it.
                    val holder = StateHolder()
                    holder.first = sync.photoDir
                    holder.second = sync.index
                    holder.third = appContext.applicationContext
                    val built = holder.buildSyncPayload(recordId, sessionId)
                    payload = built
                    // Only environment ordinals 0 and 1 have an endpoint. Any other ordinal
                    // throws, and runCatching turns that into a failure result rather than a
                    // crash.
                    val baseUrl = when (Environment.current().ordinal) {
                        0 -> "https://pre-app-sync.example"
                        1 -> "https://app-sync.example"
                        else -> throw NoWhenBranchMatchedException()
                    }
                    RelightSyncClient(baseUrl).syncCase(built)
                }
                val failure = outcome.exceptionOrNull()
                if (failure != null) {
                    Logger.error("MobileRelightSync", "mobile relight sync failed before submit", failure)
                }
                // A failure becomes an unsuccessful result with no case id, carrying the exception
                // message or a fixed fallback text. It is marked retryable only when the cause is
                // an IOException.
                val syncResult = outcome.getOrElse { e ->
                    SyncResult(
                        null,
                        e.message ?: "\u540c\u6b65\u81f3ExampleApp\u5931\u8d25",
                        false,
                        2,
                        e is IOException,
                    )
                }
                // The payload is null when building it threw, and then there is nothing to delete.
                // The deletion happens before the result is posted.
                payload?.let { it.temporaryRoot.deleteRecursively() }
                // The sync, listener and result are posted together, so the listener runs on the
                // main thread.
                ThreadPools.postToMain(androidx.media3.common.util.f_2(sync, 16, listener, syncResult))
            }
            // Kind 9 releases the pending route for the key and fails the trace span with
            // resolve_failure only if this attempt still owns that route. Otherwise it does
            // nothing, so a newer attempt's route and span are left alone.
            9 -> {
                val coordinator = firstArg as ResolveCoordinator
                val attempt = secondArg as ResolveAttempt
                val key = thirdArg as ResolveKey
                val span = fourthArg as TraceSpan
                // Holding the coordinator's lock keeps the ownership check and the release
                // together as one step with respect to other code that locks the same object.
                synchronized(coordinator) {
                    if (coordinator.pendingRoutes.isOwner(key, attempt.id)) {
                        coordinator.pendingRoutes.release(key, attempt.id)
                        span.fail("resolve_failure")
                    }
                }
            }
            // Kind 10 applies a camera mode state to the activity only while it is still the
            // activity's current state, and records APPLIED or FAILED in the shared reference.
            10 -> {
                val activity = firstArg as CameraCaptureActivity
                val state = secondArg as CameraModeState?
                val applied = thirdArg as AtomicReference<ModeApplyResult>
                val listener = fourthArg as Runnable?
                if (activity.currentModeState === state) {
                    try {
                        activity.applyModeState(state)
                        val snapModes = activity.pendingSnapModes
                        // Pending snap modes are restored into their container only when some are
                        // waiting.
                        if (snapModes != null) {
                            activity.restoreSnapModes(activity.snapModeContainer, snapModes)
                        }
                        activity.refreshModeUi(state, false, true)
                        applied.set(ModeApplyResult.APPLIED)
                    } catch (e: RuntimeException) {
                        applied.set(ModeApplyResult.FAILED)
                        if (listener != null) {
                            activity.mainHandler.post(listener)
                        }
                    }
                }
            }
            // Kind 11 imports an already processed camera JPEG from the album under a RAW-category
            // mode. It re-renders the image through the filter, saves a record and keeps the
            // original bytes as a sidecar.
            11 -> {
                val mode = firstArg as CameraModeState?
                val context = secondArg as Context
                val uri = thirdArg as Uri
                val callback = fourthArg as RawImportCallback
                // These are declared before try so that catch can delete a half-written record and
                // finally can recycle whatever bitmaps exist.
                var rendered: Bitmap? = null
                var decodedJpeg: ProcessedJpeg? = null
                var store: PolaroidRecordStore? = null
                var record: PolaroidRecord? = null
                // The flag is set just before onSaved. A failure after that point is only logged,
                // so the callback never receives both onSaved and onFailure.
                var delivered = false
                try {
                    val cameraMode = mode?.mode
                    // The mode must be of the RAW category even though the input is a JPEG. A
                    // missing state or mode, or any other category, ends in onFailure with an
                    // IOException and no record.
                    if (mode == null || cameraMode == null || cameraMode.category != CameraCategory.Raw) {
                        throw IOException("Qualification camera mode state is required for JPEG import")
                    }
                    val modeId = cameraMode.id
                    val sourceBytes = ImageSaver.readUriBytes(context, uri)
                    val sourceMetadata = LinkedHashMap<String, String>()
                    sourceMetadata["source"] = "album_import_jpeg"
                    val decoded = ProcessedJpegDecoder.decode(sourceBytes, modeId, sourceMetadata)
                    decodedJpeg = decoded
                    val metadata = decoded.metadata
                    val sourceBitmap = decoded.bitmap
                    val sourceInfo = decoded.sourceInfo
                    // The import state forces 4:3 output and keeps the mode's options, whatever
                    // ratio the live state had.
                    val importState = CameraModeState(cameraMode, AspectRatio.FOUR_BY_THREE, mode.options)
                    val renderer = FilterRenderer(context)
                    val request = FilterRenderRequest(
                        sourceBitmap,
                        importState,
                        null,
                        metadata,
                        decoded.orientationDegrees,
                        false,
                        false,
                        "album-import-processed-camera-jpeg",
                        Collections.emptyList(),
                        Collections.emptyList(),
                        RenderSizing.CaptureDefault,
                        null,
                        processedJpegInput = decoded,
                    )
                    // The render result supplies the rendered bitmap, the preview and thumbnail
                    // JPEGs and the render metadata that the steps below use.
                    val result = renderer.render(request, null)
                    rendered = result.bitmap
                    // The stored capture is the decoded source bitmap compressed again, not the
                    // rendered one. The rendered look is stored separately as the filter preview.
                    val jpegBytes = ImageSaver.compressJpeg(sourceBitmap)
                    val saved = ImageSaver.saveCapture(
                        context, jpegBytes, importState, false, false, decoded.orientationDegrees, 0,
                        sourceBytes.size, sourceInfo.width, sourceInfo.height, "album_import", null,
                        metadata, result.metadata, false,
                    )
                    // The record is remembered as soon as saveCapture returns, so any later
                    // failure before delivery deletes it.
                    record = saved
                    val recordId = saved.id
                    val recordStore = PolaroidRecordStore(context)
                    store = recordStore
                    // A false return from the store is turned into an exception so that the same
                    // cleanup path runs as for thrown failures.
                    if (!recordStore.saveJpegSidecar(recordId, sourceBytes, sourceInfo.sha256)) {
                        throw IOException("Failed to preserve processed JPEG source sidecar")
                    }
                    if (!recordStore.saveFilterPreview(
                            recordId,
                            result.previewJpeg,
                            result.thumbnailJpeg,
                            ImageSaver.filterPreviewMetadata(importState, result.metadata),
                        )
                    ) {
                        throw IOException("Failed to save imported JPEG filter preview")
                    }
                    ImageSaver.writeProcessingMetadata(
                        context, saved.id, result.metadata, importState, false, result.previewJpeg, result.thumbnailJpeg,
                    )
                    // The record is marked ready only after the sidecar, the preview and the
                    // processing metadata are all written.
                    ImageSaver.markReady(recordStore, recordId)
                    delivered = true
                    callback.onSaved(ImageSaver.resolveUri(context, saved), recordId)
                } catch (e: Exception) {
                    Logger.error("ImageSaver", "saveImportedProcessedJpeg failed", e)
                    if (!delivered) {
                        if (store != null && record != null) {
                            // Through the extension below, delete also clears ImageSaver's pending
                            // state for the id.
                            store.delete(record.id)
                        }
                        callback.onFailure(e)
                    }
                } finally {
                    val renderedBitmap = rendered
                    val decodedResult = decodedJpeg
                    // The rendered bitmap is recycled only when it is a different object from the
                    // decoded one. A bitmap the renderer returned unchanged is then recycled once,
                    // by the decoded-bitmap check below.
                    if (renderedBitmap != null && decodedResult != null &&
                        renderedBitmap !== decodedResult.bitmap && !renderedBitmap.isRecycled
                    ) {
                        renderedBitmap.recycle()
                    }
                    // The decoded bitmap is recycled on success and failure alike, because the
                    // saved record holds only bytes.
                    if (decodedResult != null && !decodedResult.bitmap.isRecycled) {
                        decodedResult.bitmap.recycle()
                    }
                }
            }
            // Kind 12 imports a DNG through the helper below, which reads the same four slots.
            12 -> saveImportedRawImage()
            // Kind 13 imports an ordinary album image, which may be JPEG, PNG or another format.
            13 -> saveImportedImage()
            // Kind 14 loads a mode's pipeline resources ahead of use. Its slots hold the mode id,
            // the context, the mode and the state.
            14 -> prewarmCapturePipeline()
            // Kind 15 runs on the main thread. It installs a finished watermark render if the
            // activity still shows the same source and watermark, and otherwise discards the
            // render.
            15 -> {
                val activity = firstArg as PolaroidWatermarkEditActivity
                val source = secondArg as Bitmap?
                val watermark = thirdArg as ByteArray?
                val rendered = fourthArg as Bitmap?
                activity.renderInFlight = false
                // The checks compare identity. If the source bitmap or the watermark bytes were
                // replaced while rendering, or the activity is going away, this result is stale.
                if (!activity.isFinishing && !activity.isDestroyed &&
                    activity.sourceBitmap === source && activity.watermarkData === watermark
                ) {
                    val previous = activity.renderedBitmap
                    activity.renderedBitmap = rendered
                    activity.imageView.setImageBitmap(activity.renderedBitmap)
                    // The edit-view analytics event is sent once, on the first render that gets
                    // installed.
                    if (!activity.editViewTracked) {
                        activity.editViewTracked = true
                        AnalyticsTracker.track(AnalyticsEvent.PHOTO_EDIT_VIEW, activity.analyticsParams())
                    }
                    if (previous != null) {
                        // The old preview is recycled only when it is neither the source nor the
                        // new render, so a bitmap that is still displayed or still needed is not
                        // freed.
                        val stale = if (previous != source && previous != rendered) previous else null
                        stale?.recycle()
                    }
                    activity.onPreviewUpdated()
                } else {
                    // A stale render is recycled unless it is the source bitmap itself. When no
                    // save is running, the activity's pending bitmaps are released as well.
                    val discarded = if (rendered != source) rendered else null
                    discarded?.recycle()
                    if (!activity.isSaving) {
                        activity.finishPendingRender()
                    }
                }
            }
            // Kind 16 hands the event to the transport scheduler with the argument order that
            // schedule expects.
            16 -> scheduleTransport(
                firstArg as DefaultScheduler,
                secondArg as TransportContext,
                thirdArg as TransportScheduleCallback,
                fourthArg as EventInternal,
            )
            // Kind 17 writes a cache entry as JSON to its file, records success in written[0] and
            // ends the trace span. Whether or not the write worked, it then puts the entry into
            // the in-memory map.
            17 -> {
                val holder = firstArg as StateHolder
                val key = secondArg as CacheKey
                val written = thirdArg as BooleanArray
                val entry = fourthArg as CacheEntry
                // The span is opened before any file work, so every exit below ends it as either
                // succeeded or failed.
                val span = Tracer.begin(PositionEvents.persistSpec, FailureLogSupplier(key, 3))
                // The holder's second slot is expected to hold the file store and its first slot
                // the memory cache.
                val fileStore = holder.second as CacheFileStore
                val entryKey = entry.key
                val file = fileStore.fileFor(entryKey)
                val parentFile = file.baseFile.parentFile
                var succeeded = true
                // Writing needs a parent directory that exists or can be created. Otherwise the
                // write fails without opening a stream.
                if (parentFile != null && (parentFile.isDirectory || parentFile.mkdirs())) {
                    val cacheRecord = CacheRecord()
                    // Note the mapping: the record's responseJson field receives the entry's
                    // configId.
                    cacheRecord.responseJson = entry.configId
                    cacheRecord.ttlSeconds = entry.ttlSeconds
                    cacheRecord.cachedAtMillis = entry.cachedAtMillis
                    cacheRecord.environment = entryKey.environment.key
                    // The schema version written is always 1.
                    cacheRecord.schemaVersion = 1
                    cacheRecord.locale = entryKey.locale
                    var stream: FileOutputStream? = null
                    try {
                        stream = file.startWrite()
                        stream.write(CacheFileStore.GSON.toJson(cacheRecord).toByteArray(StandardCharsets.UTF_8))
                        file.finishWrite(stream)
                    } catch (e: Exception) {
                        // failWrite runs only when a stream was opened. If startWrite itself
                        // threw, there is nothing to abandon.
                        if (stream != null) {
                            file.failWrite(stream)
                        }
                        succeeded = false
                    }
                } else {
                    succeeded = false
                }
                // written is a one-element array that serves as an out parameter for the caller.
                // It is filled before the span ends and before the map update.
                written[0] = succeeded
                if (succeeded) {
                    span.succeed()
                } else {
                    span.fail("cache_write_failure")
                }
                ((holder.first as MemoryCache).entries as MutableMap<Any?, Any?>).put(entryKey, entry)
            }
            // Kind 18 copies bytes from one socket to the other until the source's stream ends,
            // then closes that direction of the tunnel.
            18 -> {
                val source = firstArg as Socket
                val target = secondArg as Socket
                val relay = thirdArg as TunnelConnection
                val direction = fourthArg as String
                try {
                    // copyTo blocks this thread until end of stream or an error. Neither stream is
                    // closed here, which is left to closeConnection.
                    source.getInputStream().copyTo(target.getOutputStream())
                } catch (e: IOException) {
                    // An IOException is passed to closeConnection as the cause and the job ends
                    // without rethrowing it.
                    relay.closeConnection(direction, e)
                    return
                } catch (e: Throwable) {
                    // Any other throwable closes the direction with no cause and is then rethrown
                    // to the thread.
                    relay.closeConnection(direction, null)
                    throw e
                }
                relay.closeConnection(direction, null)
            }
            19 -> {
                // Kind 19 takes the analytics manager, one provider slot, the event and its sample
                // time.
                val manager = firstArg as AnalyticsManager
                val slot = secondArg as ProviderSlot
                val event = thirdArg as NativeBridgeHandler
                val sampleTime = fourthArg as ElapsedTime
                synchronized(manager.lock) {}
                // With consent and a ready provider the event is tracked at its sample time and a
                // failure is counted. Otherwise the provider only hears the sample time.
                if (ConsentGate.consentGiven.get() && slot.ready) {
                    manager.reportFailure(
                        slot,
                        CameraUtils.createSafely(ResultCode.UNEXPECTED_FAILURE, PayloadSupplier(slot, 2, event, sampleTime)),
                    )
                } else {
                    slot.provider.onSampleTime(sampleTime)
                }
            }
            else -> {
                // Every other kind publishes face masks for a frame, but only while the publisher
                // is active and the frame is still the current one. It also finishes the pending
                // trace span if this call still owns it.
                val publisher = firstArg as MaskPublisher
                val frame = secondArg as MaskFrame
                val masks = thirdArg as ArrayList<Any?>
                val span = fourthArg as TraceSpan?
                try {
                    // The early returns skip both onPublished and onPublishFailed, so an inactive
                    // publisher or a stale frame reports nothing at all.
                    if (!publisher.active) {
                        return
                    }
                    // A newer frame generation on the publisher makes this frame stale. Its masks
                    // are then neither collected nor published.
                    if (frame.frameId != publisher.currentFrameId) {
                        return
                    }
                    // collectMasks fills the list. A false return ends the job silently, like the
                    // stale checks above.
                    if (!publisher.renderer.collectMasks(frame.frameId, frame.data, SystemClock.uptimeMillis(), masks)) {
                        return
                    }
                    // The outcome is "empty" when no masks were collected and "masked" otherwise.
                    // It is recorded on the span only.
                    val outcome = if (masks.isEmpty()) "empty" else "masked"
                    if (span != null) {
                        // Only the caller that still owns the pending span may finish it.
                        var claimed = true
                        synchronized(publisher) {
                            if (publisher.pendingSpan !== span) {
                                claimed = false
                            } else {
                                // Clearing the field under the lock lets exactly one caller claim
                                // the span. A caller holding an older or already claimed span
                                // leaves it alone.
                                publisher.pendingSpan = null
                            }
                        }
                        if (claimed) {
                            span.succeedWith(EventAttributesSupplier(outcome, 7))
                        }
                    }
                    // The frame counts as published even when no span was passed or the span was
                    // claimed elsewhere.
                    publisher.onPublished(frame.frameId)
                } catch (e: Throwable) {
                    // Any throwable from collecting, claiming or notifying is reported as a
                    // failure of this frame with a fixed reason and is not rethrown.
                    publisher.onPublishFailed(frame.frameId, "mask_publish_failed")
                }
            }
        }
    }

    /**
     * Kind 12 imports a DNG picked from the album. It reads the bytes and develops them offline
     * under the current RAW mode, then saves the developed JPEG as a record with the DNG as a
     * sidecar. It then reports the result, may export the preview to the system album and logs the
     * time of each stage.
     */
    private fun saveImportedRawImage() {
        val mode = firstArg as CameraModeState?
        val context = secondArg as Context
        val uri = thirdArg as Uri
        val callback = fourthArg as RawImportCallback
        // Timings use elapsedRealtimeNanos and are divided by 1,000,000 to get milliseconds,
        // truncating. For example, 250,400,000 ns logs as 250 ms.
        val t0 = SystemClock.elapsedRealtimeNanos()
        var processedBitmap: Bitmap? = null
        var record: PolaroidRecord? = null
        var store: PolaroidRecordStore? = null
        var delivered = false
        try {
            val cameraMode = mode?.mode
            // A missing state or mode, or a category other than RAW, ends in onFailure before any
            // bytes are read.
            if (mode == null || cameraMode == null || cameraMode.category != CameraCategory.Raw) {
                throw IOException("RAW camera mode state is required for DNG import")
            }
            val tRead = SystemClock.elapsedRealtimeNanos()
            val rawBytes = ImageSaver.readUriBytes(context, uri)
            val readMs = (SystemClock.elapsedRealtimeNanos() - tRead) / 1_000_000L
            // The picked file's display name is passed to the renderer and kept in the record
            // metadata.
            val sourceFileName = ImageSaver.queryDisplayName(context, uri)
            val tRender = SystemClock.elapsedRealtimeNanos()
            val rendered = OfflineRawRenderer(context).render(RawRenderRequest(rawBytes, mode, sourceFileName))
            val previewJpeg = rendered.previewJpeg
            val outputFileName = rendered.outputFileName
            val inputSha256 = rendered.inputSha256
            val metadata = rendered.metadata
            val renderMs = (SystemClock.elapsedRealtimeNanos() - tRender) / 1_000_000L
            val tStorage = SystemClock.elapsedRealtimeNanos()
            val renderedBitmap = rendered.bitmap
            // The bitmap is kept for finally as soon as rendering returns, so it is recycled even
            // when saving fails.
            processedBitmap = renderedBitmap
            val extraMetadata = LinkedHashMap<String, String>()
            extraMetadata["source"] = "album_import_dng"
            extraMetadata["raw_decode_enabled"] = "true"
            extraMetadata["raw_import_filename"] = sourceFileName
            extraMetadata["raw_input_sha256"] = inputSha256
            extraMetadata["raw_import_output_filename"] = outputFileName
            // The orientation comes from the render metadata. Missing text gives 0, and text that
            // is not an integer is logged and also gives 0. For example, "90" gives 90, while
            // "90.0" gives 0 after the warning.
            val orientationText = metadata["captureOrientationDegrees"]?.toString()
            val captureOrientationDegrees = if (orientationText != null) {
                try {
                    orientationText.toInt()
                } catch (e: NumberFormatException) {
                    Logger.log(5, "ImageSaver", "parseIntegerMetadata failed for key=captureOrientationDegrees", e)
                    0
                }
            } else {
                0
            }
            val importState = CameraModeState(cameraMode, AspectRatio.FOUR_BY_THREE, mode.options)
            val modeId = cameraMode.id
            // Unlike kind 11, the stored capture is the developed output JPEG, and the raw bytes
            // are handed to saveCapture as well.
            val saved = ImageSaver.saveCapture(
                context, rendered.outputJpeg, importState, false, false, captureOrientationDegrees, 0,
                rawBytes.size, renderedBitmap.width, renderedBitmap.height, "album_import", rawBytes,
                extraMetadata, rendered.metadata, false,
            )
            record = saved
            val recordId = saved.id
            val recordStore = PolaroidRecordStore(context)
            store = recordStore
            // The DNG is kept with its input hash, so the record can later be developed again from
            // the original.
            if (!recordStore.saveDngSidecar(recordId, rawBytes, inputSha256)) {
                throw IOException("Failed to preserve imported DNG sidecar")
            }
            // The filter preview is written with filter parameters built from the forced 4:3
            // import state and the render metadata.
            if (!recordStore.saveFilterPreview(
                    recordId,
                    previewJpeg,
                    rendered.thumbnailJpeg,
                    ImageSaver.filterPreviewMetadata(importState, metadata),
                )
            ) {
                throw IOException("Failed to save imported RAW filter preview")
            }
            ImageSaver.writeProcessingMetadata(
                context, saved.id, rendered.metadata, importState, false, rendered.previewJpeg, rendered.thumbnailJpeg,
            )
            // The record becomes ready only after the sidecar, preview and metadata writes have
            // all succeeded.
            ImageSaver.markReady(recordStore, recordId)
            val savedUri = ImageSaver.resolveUri(context, saved)
            Logger.info(
                "ImageSaver",
                "saveImportedRawImageStages: mode=" + modeId + ", readMs=" + readMs + ", renderMs=" + renderMs +
                    ", storageMs=" + (SystemClock.elapsedRealtimeNanos() - tStorage) / 1_000_000L +
                    ", endToEndToAppMs=" + (SystemClock.elapsedRealtimeNanos() - t0) / 1_000_000L +
                    ", engine=" + metadata["rawDevelopEngine"] +
                    ", gpuDeveloperMs=" + metadata["rawDevelopElapsedMs"] +
                    ", streetRMs=" + metadata["rawStyleApplyMs"] +
                    ", jpegMs=" + metadata["modifiedJpgEncodeMs"],
            )
            // From here on, failures are only logged. The record stays, and onFailure is not
            // called after onSaved.
            delivered = true
            callback.onSaved(savedUri, recordId)
            // Album export runs after the callback, so an export error cannot undo an import that
            // was already reported.
            if (AppAssets.isAlbumExportEnabled()) {
                ImageSaver.exportToSystemAlbum(context, previewJpeg, outputFileName, null, false, null, false, null)
            }
            Logger.info(
                "ImageSaver",
                "saveImportedRawImage: mode=" + modeId + ", sourceBytes=" + rawBytes.size +
                    ", inputSha256=" + inputSha256 + ", output=" + outputFileName,
            )
        } catch (e: Exception) {
            Logger.error("ImageSaver", "saveImportedRawImage failed", e)
            if (!delivered) {
                if (store != null && record != null) {
                    store.delete(record.id)
                }
                callback.onFailure(e)
            }
        } finally {
            // This is the one bitmap tracked in this path. It is recycled on success and on
            // failure alike, after the callback has run.
            val bitmap = processedBitmap
            if (bitmap != null && !bitmap.isRecycled) {
                bitmap.recycle()
            }
        }
    }

    /**
     * Kind 13 imports an ordinary album image. It decodes and orients the image, then stores
     * either the original bytes or a JPEG re-encode, renders the mode's filter preview and reports
     * through the import handler. On a failure before delivery it deletes the record and notifies
     * the activity on its UI thread.
     */
    private fun saveImportedImage() {
        val mode = firstArg as CameraModeState?
        val context = secondArg as Context
        val uri = thirdArg as Uri
        val callback = fourthArg as ImportResultHandler
        val t0 = SystemClock.elapsedRealtimeNanos()
        var decoded: Bitmap? = null
        var oriented: Bitmap? = null
        var refined: Bitmap? = null
        var store: PolaroidRecordStore? = null
        var record: PolaroidRecord? = null
        var delivered = false
        try {
            // Any mode category is accepted here, unlike the RAW-only import kinds. Only a missing
            // state is rejected.
            if (mode == null) {
                throw IOException("Camera mode state is required for album import")
            }
            var storedBytes = ImageSaver.readUriBytes(context, uri)
            val sourceSize = storedBytes.size
            val sourceFormat = MediaTools.detectFileType(storedBytes)
            // decodeByteArray returns null for data it cannot decode, and that becomes an
            // IOException before any record exists.
            val decodedBitmap = BitmapFactory.decodeByteArray(storedBytes, 0, sourceSize)
                ?: throw IOException("Failed to decode imported image")
            decoded = decodedBitmap
            // Unreadable or missing EXIF is treated as no rotation rather than as a failure.
            val exifDegrees = try {
                ImageSaver.readExifOrientation(storedBytes)
            } catch (e: Exception) {
                Logger.info("ImageSaver", "Imported image has no readable EXIF orientation; use 0 degrees.")
                0
            }
            val orientedBitmap = ImageSaver.rotateBitmap(decodedBitmap, exifDegrees, false)
            oriented = orientedBitmap
            // When rotation made a new bitmap, the decoded one is freed at once and its variable
            // is cleared so finally skips it. When rotateBitmap returned the same object, decoded
            // and oriented share it.
            if (orientedBitmap !== decodedBitmap && !decodedBitmap.isRecycled) {
                decodedBitmap.recycle()
                decoded = null
            }
            val width = orientedBitmap.width
            val height = orientedBitmap.height
            // require throws IllegalArgumentException, which the catch below handles like any
            // other import failure.
            require(width > 0 && height > 0) {
                Strings.buildIntPair(width, height, "Imported image dimensions must be positive: ", "x", "").toString()
            }
            // Landscape bitmaps get a display rotation of 90 and all others 0. For example,
            // 4032x3024 gives 90, while 3024x4032 and square images give 0.
            val displayDegrees = if (width > height) 90 else 0
            // JPEG and PNG bytes are stored exactly as read. Any other format, including an
            // undetected one, is replaced by a quality-95 JPEG of the oriented bitmap. That copy
            // is already upright, so saveCapture then receives EXIF rotation 0.
            val copied = if (sourceFormat != FileTypeInfo.JPEG && sourceFormat != FileTypeInfo.PNG) {
                storedBytes = ImageSaver.encodeJpeg(orientedBitmap, 95)
                false
            } else {
                true
            }
            // An undetected format is logged as "other".
            Logger.info(
                "ImageSaver",
                "saveImportedImage: original sourceFormat=" + (sourceFormat?.label ?: "other") +
                    ", storedFormat=" + (if (copied) sourceFormat?.label else "jpeg") +
                    ", copied=" + copied + ", bytes=" + storedBytes.size,
            )
            // sourceSize stays the size of the bytes read, even when a re-encode is stored
            // instead.
            val saved = ImageSaver.saveCapture(
                context, storedBytes, mode, false, false, displayDegrees, if (copied) exifDegrees else 0, sourceSize,
                orientedBitmap.width, orientedBitmap.height, "album_import", null, null, null, false,
            )
            record = saved
            val recordStore = PolaroidRecordStore(context)
            store = recordStore
            val renderer = FilterRenderer(context)
            val request = FilterRenderRequest(
                orientedBitmap,
                mode,
                null,
                LinkedHashMap<String, String>(),
                displayDegrees,
                false,
                false,
                "album-import",
                Collections.emptyList(),
                Collections.emptyList(),
                RenderSizing.ImportedSourcePreservingAspect,
            )
            // This render uses source-preserving sizing, where the other imports use the capture
            // default, and it receives an empty metadata map.
            val result = renderer.render(request, null)
            val refinedBitmap = result.bitmap
            refined = refinedBitmap
            val refinedWidth = refinedBitmap.width
            val refinedHeight = refinedBitmap.height
            val previewJpeg = result.previewJpeg
            val savedFilterOutput = recordStore.saveFilterPreview(
                saved.id,
                previewJpeg,
                result.thumbnailJpeg,
                ImageSaver.filterPreviewMetadata(mode, result.metadata),
            )
            // A false return becomes an exception naming the record id, so the record is deleted
            // before the failure is reported.
            if (!savedFilterOutput) {
                throw IOException("Failed to save imported filter preview for " + saved.id)
            }
            ImageSaver.writeProcessingMetadata(
                context, saved.id, result.metadata, mode, false, previewJpeg, result.thumbnailJpeg,
            )
            ImageSaver.markReady(recordStore, saved.id)
            ImageSaver.resolveUri(context, saved)
            // The flag is set before onSaved, so an exception thrown by the handler itself is
            // treated as a failure after delivery.
            delivered = true
            callback.onSaved(saved.id)
            if (AppAssets.isAlbumExportEnabled()) {
                ImageSaver.exportToSystemAlbum(
                    context, previewJpeg, ModeNames.exportName(mode.mode), null, false, null, false, null,
                )
            }
            val elapsedMs = (SystemClock.elapsedRealtimeNanos() - t0) / 1_000_000L
            Logger.info(
                "ImageSaver",
                "saveImportedImage: refined mode=" + mode.mode.id + ", ratio=" + mode.aspectRatio.label +
                    ", sourceBytes=" + sourceSize + ", size=" + refinedWidth + "x" + refinedHeight +
                    ", savedFilterOutput=" + savedFilterOutput + ", elapsedMs=" + elapsedMs,
            )
        } catch (e: Exception) {
            Logger.error("ImageSaver", "saveImportedImage: failed", e)
            // After delivery, a failure such as an export error goes to ImportRecovery instead of
            // the handler, and the record is kept.
            if (delivered) {
                ImportRecovery.notifyFailure()
            } else {
                // The record is deleted before the failure is shown. The UI action is posted to
                // the activity's UI thread, and the finish action runs on this thread.
                if (store != null && record != null) {
                    store.delete(record.id)
                }
                Logger.error("CameraCaptureActivity", "Failed to process imported image with camera mode", e)
                (callback.activity as CameraCaptureActivity).runOnUiThread(UiAction(callback, e, 5))
                (callback.onFinished as FinishAction).run()
            }
        } finally {
            // Bitmaps are recycled in the order refined, oriented, decoded. Each is skipped when
            // it is the same object as the next one, so a shared bitmap is freed only once, by the
            // later check.
            val refinedBitmap = refined
            val orientedBitmap = oriented
            val decodedBitmap = decoded
            if (refinedBitmap != null && refinedBitmap !== orientedBitmap && !refinedBitmap.isRecycled) {
                refinedBitmap.recycle()
            }
            if (orientedBitmap != null && orientedBitmap !== decodedBitmap && !orientedBitmap.isRecycled) {
                orientedBitmap.recycle()
            }
            if (decodedBitmap != null && !decodedBitmap.isRecycled) {
                decodedBitmap.recycle()
            }
        }
    }

    /**
     * Kind 14 loads, ahead of the first capture, the resources that the mode's pipeline and photo
     * processor will need. Its three stages catch and log their own failures, so a failure in one
     * does not stop the ones after it.
     */
    private fun prewarmCapturePipeline() {
        val modeId = firstArg as String
        val context = secondArg as Context
        val cameraMode = thirdArg as CameraMode
        val state = fourthArg as CameraModeState
        LogFormat.logConcat("prewarmCapturePipelineForMode: mode=", modeId, "LumaQApp")
        val spec = cameraMode.pipelineSpec
        val applicationContext = context.applicationContext
        runCatching {
            // Only some pipeline specs have resources worth loading ahead of the first capture.
            when (spec.ordinal) {
                // Only spec ordinals 2, 3 and 4 do any work. Every other ordinal leaves this stage
                // empty.
                2 -> PipelineWarmup.prewarmRawPipeline(applicationContext)
                3 -> PipelineWarmup.prewarmFusionPipeline(applicationContext)
                4 -> {
                    // The runtime is initialised before the style LUT is loaded and handed to that
                    // runtime's render executor.
                    GlContext.ensure()
                    val cube = MediaTools.loadCube(applicationContext, PipelineUtils.createRegistry(applicationContext).getResource("post.streetr"))
                    // The upload runs asynchronously on that executor. This method does not wait
                    // for it.
                    StyleLutUploader.executor.execute(androidx.core.content.res.a_2(cube.data, cube.size, 7))
                }
            }
        }.exceptionOrNull()?.let {
            // The failure is logged at level 5 with the spec and swallowed, and the LUT stage
            // still runs.
            Logger.log(5, "RawCapturePipelineFactory", "prewarm failed for spec=" + spec, it)
        }

        val appContext = context.applicationContext
        val processor = MediaTools.processorFor(state.mode)
        val requirements = processor.lutRequirements()
        // LUT loading is skipped when the processor needs neither a post LUT nor an extra LUT.
        if (requirements.needsPostLut || requirements.extraLutId != null) {
            runCatching {
                // The registry is created under the lock only when none is stored yet, and the new
                // one is kept in LutCatalog.instance. Later calls reuse it without taking the
                // lock.
                val catalog = LutCatalog.instance ?: synchronized(LutCatalog.lock) {
                    LutCatalog.instance
                        ?: PipelineUtils.createRegistry(appContext.applicationContext).also { LutCatalog.instance = it }
                }
                val modeEntry = catalog.modeEntry(processor.modeId())
                if (requirements.needsPostLut) {
                    // A mode that needs a post LUT but lists none throws IllegalStateException,
                    // which is logged below. Because both LUTs share this runCatching, the extra
                    // LUT is then skipped as well.
                    val postLutId = checkNotNull(modeEntry.postLutId) { "Missing post LUT for " + processor.modeId() }
                    val lut = catalog.lutEntry(postLutId)
                    // Each LUT needs a canonical hash to serve as its upload cache key. A missing
                    // hash throws and is logged like the other failures.
                    val cacheKey = requireNotNull(lut.cacheKey)
                    val cube = MediaTools.loadCube(appContext, lut)
                    // Each cube is uploaded asynchronously under its hash. This method does not
                    // wait for either upload.
                    LutUploader.executor.execute(androidx.media3.common.util.c_2(cacheKey, cube.size, cube.data, 11))
                }
                val extraLutId = requirements.extraLutId
                if (extraLutId != null) {
                    val lut = catalog.lutEntry(extraLutId)
                    val cacheKey = requireNotNull(lut.cacheKey)
                    val cube = MediaTools.loadCube(appContext, lut)
                    LutUploader.executor.execute(androidx.media3.common.util.c_2(cacheKey, cube.size, cube.data, 11))
                }
            }.exceptionOrNull()?.let {
                Logger.log(5, "CameraModePhotoProcessor", "prewarmResources failed for mode=" + processor.modeId(), it)
            }
        }
        val aspectRatio = state.aspectRatio
        // Only a NormalPhotoProcessor gets its render resources prewarmed.
        if (processor is NormalPhotoProcessor) {
            runCatching {
                // A canvas is planned for a 3024x4032 source at the state's aspect ratio, so the
                // overlays are prepared at the size a capture of that source would use.
                val size = MediaTools.createNormalCanvasTransform(aspectRatio, 3024, 4032, RenderSizing.CaptureDefault)
                val plan = processor.buildRenderSpec(size.targetWidth, size.targetHeight)
                if (SourceEffect.INSTANCE in plan.stages) {
                    // When the plan includes the source effect, get() blocks this thread until the
                    // warmup task finishes on the LUT executor. A failure there surfaces as an
                    // exception and is logged below.
                    LutUploader.executor.submit(WarmupTask(11)).get()
                }
                // The soft-light overlay is prepared with its crop and the screen overlay without
                // one. The two calls differ in their last argument.
                ShaderPrewarmer.prewarmOverlay(appContext, plan.softLightResourceId, size.targetWidth, size.targetHeight, plan.softLightCrop, false)
                ShaderPrewarmer.prewarmOverlay(appContext, plan.screenResourceId, size.targetWidth, size.targetHeight, null, true)
            }.exceptionOrNull()?.let {
                Logger.log(
                    5,
                    "CameraModePhotoProcessor",
                    "prewarmNormalRenderResources failed for mode=" + processor.modeId(),
                    it,
                )
            }
        }
    }
}

/** Kind 16: DefaultScheduler's public entry, which runs the same scheduling step on its executor. */
private fun scheduleTransport(
    scheduler: DefaultScheduler,
    context: TransportContext,
    callback: TransportScheduleCallback,
    event: EventInternal,
) = scheduler.schedule(context, event, callback)

/** Kind 8's failure result; the sync result carries no separate code. */
@Suppress("UNUSED_PARAMETER")
private fun SyncResult(caseId: String?, message: String, succeeded: Boolean, code: Int, retryable: Boolean) =
    MobileRelightSyncResult(succeeded, caseId, message, retryable)

// The names the branches above use for members that the joined classes hold under other names.
private var StateHolder.first: Any?
    get() = holder
    set(value) { holder = value }
/**
 * The holder's second slot is its store. Kind 8 fills it with the index, and kind 17 reads it as a
 * file store.
 */
private var StateHolder.second: Any?
    get() = store
    set(value) { store = value }
private var StateHolder.third: Any?
    get() = resource
    set(value) { resource = value }
/**
 * The flag that kinds 5 and 6 raise and lower is the bridge's closed field.
 */
private val LightBridge.albumSaveInProgress get() = closed
/**
 * The record id and session id from kind 8 are passed as prepareSync's two arguments.
 */
private fun StateHolder.buildSyncPayload(payloadJson: String, requestId: String) = prepareSync(payloadJson, requestId)
private val CameraModeState.mode get() = definition
private val CameraModeState.options get() = lut
private val CameraModeState.aspectRatio get() = outputRatio
private val CameraMode.pipelineSpec get() = postProcess
private fun ProcessedJpegDecoder.decode(bytes: ByteArray, modeId: String, metadata: Map<String, String>) =
    processJpeg(bytes, modeId, metadata)
/**
 * Provenance values are converted to strings, which builds a new map on every read.
 */
private val ProcessedJpeg.metadata: Map<String, String> get() = provenance.mapValues { it.value.toString() }
private val ProcessedJpeg.orientationDegrees get() = captureOrientationDegrees
private val ProcessedCameraJpegSourceInfo.width get() = encodedWidth
private val ProcessedCameraJpegSourceInfo.height get() = encodedHeight
private val ProcessedCameraJpegSourceInfo.sha256 get() = sourceSha256
private fun FilterRenderer.render(request: FilterRenderRequest, pendingFileWrite: x_2?) =
    renderPreview(request, pendingFileWrite)
private val CameraModeFilterPreviewResult.previewJpeg get() = modifiedJpgBytes
private val CameraModeFilterPreviewResult.thumbnailJpeg get() = thumbJpgBytes
private fun OfflineRawRenderer.render(request: RawRenderRequest) = renderOfflineDng(request)
private val RawOfflineRenderResult.outputJpeg get() = modifiedJpgBytes
/**
 * outputJpeg and previewJpeg both return modifiedJpgBytes, so in kind 12 the stored capture and
 * the filter preview are the same JPEG.
 */
private val RawOfflineRenderResult.previewJpeg get() = modifiedJpgBytes
private val RawOfflineRenderResult.thumbnailJpeg get() = thumbJpgBytes
private val RawOfflineRenderResult.outputFileName get() = outputFilename
private fun PolaroidRecordStore.saveJpegSidecar(recordId: String, bytes: ByteArray, sha256: String) =
    attachOriginalProcessedJpeg(recordId, bytes, sha256)
private fun PolaroidRecordStore.saveDngSidecar(recordId: String, bytes: ByteArray, sha256: String) =
    attachOriginalDng(recordId, bytes, sha256)
private fun PolaroidRecordStore.saveFilterPreview(recordId: String, jpeg: ByteArray, thumb: ByteArray, params: JSONObject) =
    saveCameraFilterPreview(recordId, jpeg, thumb, params)
/**
 * Deleting a record also clears ImageSaver's pending state for the id, after deleteRecord has
 * returned.
 */
private fun PolaroidRecordStore.delete(recordId: String) = deleteRecord(recordId).also { ImageSaver.clearPending(recordId) }
private fun RawImportCallback.onSaved(uri: Uri, recordId: String) = onImportReady(uri, recordId)
private fun RawImportCallback.onFailure(e: Exception) = onImportFailed(e)
private fun AppAssets.isAlbumExportEnabled() = isSaveToAlbumEnabled()
private fun MediaTools.detectFileType(bytes: ByteArray) = detectImageFormat(bytes)
private val FileTypeInfo.label get() = format
private fun ModeNames.exportName(mode: CameraMode) = buildName(mode)
private fun GlContext.ensure() = initialize()
private val StyleLutUploader.executor get() = renderExecutor
private fun MediaTools.processorFor(mode: CameraMode) = createColorMatrixFilter(mode)
private fun MediaTools.loadCube(context: Context, lut: ResourceDescriptor) = loadCameraLut(context, lut)
private fun ProcessingStep.lutRequirements() = output
private fun ProcessingStep.modeId(): String = description
private val CameraPostProcessResourceHints.needsPostLut get() = prewarmPostLut
private val CameraPostProcessResourceHints.extraLutId get() = auxiliaryLutId
private fun ResourceRegistry.modeEntry(modeId: String) = getMode(modeId)
private fun ResourceRegistry.lutEntry(resourceId: String) = getResource(resourceId)
private val ModeResources.postLutId get() = postLut
private val ResourceDescriptor.cacheKey get() = canonicalSha256
/**
 * renderInFlight reads and writes the activity's rendering field.
 */
private var PolaroidWatermarkEditActivity.renderInFlight
    get() = rendering
    set(value) { rendering = value }
private val PolaroidWatermarkEditActivity.watermarkData get() = encodedData
private var PolaroidWatermarkEditActivity.renderedBitmap
    get() = previewBitmap
    set(value) { previewBitmap = value }
private val PolaroidWatermarkEditActivity.imageView get() = watermarkPreview
/**
 * editViewTracked reads and writes the activity's pending field.
 */
private var PolaroidWatermarkEditActivity.editViewTracked
    get() = pending
    set(value) { pending = value }
private fun PolaroidWatermarkEditActivity.analyticsParams() = buildAnalyticsProperties()
private fun PolaroidWatermarkEditActivity.onPreviewUpdated() = updateControls()
private val PolaroidWatermarkEditActivity.isSaving get() = saving
/**
 * Finishing a dropped render releases the activity's bitmaps.
 */
private fun PolaroidWatermarkEditActivity.finishPendingRender() = releaseBitmaps()
/**
 * A publisher is active only while it is running and not yet finished.
 */
private val MaskPublisher.active get() = running && !finished
/**
 * Frames are matched to the publisher by their generation number, which both sides expose as the
 * frame id.
 */
private val MaskPublisher.currentFrameId get() = generation
private val MaskPublisher.renderer get() = overlayView
/**
 * The pending span is the publisher's trace field, which the mask branch claims under the
 * publisher's lock.
 */
private var MaskPublisher.pendingSpan
    get() = trace
    set(value) { trace = value }
private fun MaskPublisher.onPublished(frameId: Long) = notifyReady(frameId)
private fun MaskPublisher.onPublishFailed(frameId: Long, reason: String) = reportFrameFailure(frameId, reason)
private val MaskFrame.frameId get() = generation
private val MaskFrame.data get() = faces
