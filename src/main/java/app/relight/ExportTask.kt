/*
 * Runs one of five unrelated background jobs, chosen by kind, and casts the untyped owner, input
 * and data fields to the types that job needs. Kind 0 saves an edited relight image and passes the
 * outcome to the main thread. Kind 1 resolves a route in the background and posts a follow-up task
 * to the main handler. Kind 2 forwards a camera mode selection to the activity, and kind 3 loads
 * two bitmaps and three LUTs into FilmPipeline. Any other kind uploads analytics under a file lock
 * while a timeout task waits for it to finish.
 */
package app.relight

import activity.PendingRoute
import activity.RouteRuntime
import activity.RouteSource
import activity.RouteTarget
import activity.RouteTask
import ai.ellalin.lumaq.CameraCaptureActivity
import ai.ellalin.lumaq.analytics.sls.SlsAnalyticsUploadService
import ai.ellalin.lumaq.diagnostics.ImageImportTask
import analytics.sls.AuthorizationService
import analytics.sls.UploadCallback
import analytics.sls.UploadServiceStub
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.ParcelFileDescriptor
import app.camera6.CameraModeRuntimeState
import app.camera6.CameraModeSelectionRequest
import app.camera6.CameraModeSelectionTerminalDecision
import app.camera6.SelectionCallback
import app.image.BaseRole
import app.image.CreativeRenderer
import app.image.DerivedAssetCommit
import app.image.DerivedImageRequest
import app.image.DerivedOperation
import app.image.TimestampSnapshot
import app.imaging.ImageUtils
import app.lumaq.support.LumaUtils
import app.util.Logger
import app.util.ThreadPools
import diagnostics.TraceSpan
import gpu.raw.FilmPipeline
import lut.CubeLutData
import lut.ScalarLutData
import tasks.ServiceTask
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The five value fields have no fixed types, so whoever creates the task must pass values in the
 * order and of the classes that the chosen branch casts to. Otherwise run fails with a
 * ClassCastException before any work starts.
 */
class ExportTask(val owner: Any?, val input: Any?, val dataA: Any?, val dataB: Any?, val dataC: Any?, val kind: Int) : Runnable {
    override fun run() {
        when (this.kind) {
            0 -> {
                val bridge = owner as RelightWebBridge
                val inputUrl = input as String
                val savedState = dataA as String
                val requestId = dataB as String
                val onSaveFinished = dataC as (Boolean, String?) -> Unit
                // A save cancelled before it starts returns here, before closed is set and without
                // ever calling onSaveFinished.
                if (bridge.cancellationSignal.isCancelled()) {
                    Logger.info("LmLightBridge", "skip relight modified save after cancellation, dbId=" + bridge.requireRecordDestination().recordId)
                    return
                }
                bridge.closed.set(true)
                // runCatching catches every Throwable, including the cancellation checkpoints
                // below, so each failure ends up in result and still reaches the main-thread post
                // at the end.
                val result = kotlin.runCatching {
                    // Each throwIfCancelled call carries a stage label, so a cancellation records
                    // the stage where the save stopped.
                    bridge.cancellationSignal.throwIfCancelled("export_decode")
                    val pngBytes = RelightWebBridge.decodePngDataUrl(inputUrl)
                    val saveState = RelightWebBridge.parseSaveState(savedState)
                    val destination = bridge.requireRecordDestination()
                    val targetDir = destination.photoDir
                    // The output colour space defaults to sRGB and switches to Display P3 only
                    // when a non-empty filter_output.jpg already exists and its header reports P3.
                    // inJustDecodeBounds reads only the header and allocates no pixels.
                    var colorSpace = ColorSpaces2.srgbSpace
                    val candidate = File(targetDir, "filter_output.jpg")
                    if (candidate.isFile) {
                        if (candidate.length() > 0L) {
                            val options = BitmapFactory.Options()
                            options.inJustDecodeBounds = true
                            BitmapFactory.decodeFile(candidate.absolutePath, options)
                            if (ColorSpaces2.isDisplayP3(options.outColorSpace)) {
                                colorSpace = ColorSpaces2.displayP3Space
                            }
                        }
                    }
                    val autoAlbumSaveEnabled = LumaUtils.isSaveToAlbumEnabled()
                    val pluginRegistry = ImageUtils.createPluginRegistry(bridge.activity)
                    val recordId = bridge.requireRecordDestination().recordId
                    // A snapshot is looked up only for a positive recordId. A missing V2 JSON
                    // gives null through the safe-call let, so no decode is attempted.
                    val creativeSnapshot = if (recordId > 0L) {
                        bridge.getDatabase().loadCreativeV2Json(recordId.toString())
                    } else {
                        null
                    }?.let { json -> (pluginRegistry.primary as animal.collage.snapshot.CreativeSnapshotCodecRegistry).decode(json) }
                    // Legacy V1 counts only when there is no V2 snapshot and creative.json exists
                    // on disk.
                    val hasLegacyV1 = creativeSnapshot == null && File(targetDir, "creative.json").isFile
                    val template = if (creativeSnapshot == null) {
                        bridge.loadCreative()
                    } else {
                        null
                    }
                    // If a legacy creative.json is present but loadCreative returns null, the save
                    // fails rather than dropping the creative.
                    if (hasLegacyV1 && template == null) {
                        throw IllegalArgumentException("Invalid legacy creative metadata")
                    }
                    // A timestamp is used only when the record exists and its timemarkId is
                    // exactly 1. Every other case leaves epochMillis null, and no
                    // timemark_date_millis param is added later.
                    val epochMillis = if (recordId > 0L) {
                        val record = bridge.getDatabase().getRecord(recordId.toString())
                        if (record == null) null else if (record.timemarkId == 1) bridge.getDatabase().getTimemarkDateMillis(recordId.toString()) else null
                    } else {
                        null
                    }
                    bridge.cancellationSignal.throwIfCancelled("export_write_relight_png")
                    // The attached path needs both a positive recordId and no legacy V1 file. For
                    // example, recordId 42 with no creative.json is attached, while recordId 0, or
                    // 42 with only creative.json, takes the detached path.
                    val isAttached = recordId > 0L && !hasLegacyV1
                    lateinit var cleanPngBytes: ByteArray
                    if (isAttached) {
                        RelightWebBridge.requireLosslessPng(pngBytes)
                        cleanPngBytes = ColorSpaces2.convertPngToDisplayP3(pngBytes, colorSpace)
                    } else {
                        // Both paths validate and colour-convert the PNG the same way. Only the
                        // detached path creates the directory and writes relight.png itself; the
                        // attached path hands the bytes to the database save instead.
                        targetDir.mkdirs()
                        RelightWebBridge.requireLosslessPng(pngBytes)
                        cleanPngBytes = ColorSpaces2.convertPngToDisplayP3(pngBytes, colorSpace)
                        val cleanFile = File(targetDir, "relight.png")
                        RelightWebBridge.writeAtomically(cleanFile, cleanPngBytes)
                    }
                    bridge.cancellationSignal.throwIfCancelled("export_encode")
                    if (isAttached) {
                        val sourceSize = RelightWebBridge.readRelightSourceSize(saveState)
                        // The postcard layer is built from the converted PNG at the size recorded
                        // in the save state. Its bytes and renderCreativeEffect flag feed the
                        // RELIGHT render, which reapplies the creative snapshot and the optional
                        // timestamp.
                        val postcardLayer = RelightPhotoFiles.relightPostcardLayer(bridge.activity, "relight.png", cleanPngBytes, creativeSnapshot, usePostcardLayer = true, expectedSize = sourceSize)
                        val renderer = CreativeRenderer(bridge.activity, pluginRegistry)
                        val timestampSnapshot = epochMillis?.let { newDate -> TimestampSnapshot(newDate) }
                        val derived = renderer.render(DerivedImageRequest(operation = DerivedOperation.RELIGHT, baseImageBytes = postcardLayer.bytes, creativeSnapshot = creativeSnapshot, timestampSnapshot = timestampSnapshot, baseRole = BaseRole.REAPPLY_AFTER_RELIGHT, renderCreativeEffect = postcardLayer.renderCreativeEffect))
                        // The clean PNG's header gives the input and source size. The saved bytes
                        // fall back to the clean PNG when the renderer produced no modified JPEG.
                        val options = BitmapFactory.Options()
                        options.inJustDecodeBounds = true
                        BitmapFactory.decodeByteArray(cleanPngBytes, 0, cleanPngBytes.size, options)
                        if (options.outWidth <= 0 || options.outHeight <= 0) {
                            throw IllegalStateException("relight size unavailable")
                        }
                        val savedBytes = derived.modifiedJpegBytes ?: cleanPngBytes
                        val derivedOptions = BitmapFactory.Options()
                        derivedOptions.inJustDecodeBounds = true
                        BitmapFactory.decodeByteArray(savedBytes, 0, savedBytes.size, derivedOptions)
                        if (derivedOptions.outWidth <= 0 || derivedOptions.outHeight <= 0) {
                            throw IllegalStateException("derived relight size unavailable")
                        }
                        // For example, a 1200x1600 relight PNG rendered to a 1080x1440 JPEG gives
                        // input and source 1200x1600 and output 1080x1440.
                        val export = EncodedJpeg(bytes = savedBytes, inputWidth = options.outWidth, inputHeight = options.outHeight, sourceWidth = options.outWidth, sourceHeight = options.outHeight, outputWidth = derivedOptions.outWidth, outputHeight = derivedOptions.outHeight, systemAlbumPngBytes = null, undecoratedCreativeBytes = null)
                        val saveParams = bridge.buildSaveParams(requestId, saveState, pngBytes, export)
                        if (epochMillis != null) {
                            saveParams.put("timemark_date_millis", epochMillis)
                        }
                        bridge.cancellationSignal.throwIfCancelled("export_write")
                        // The relight PNG, the derived assets and the params are committed in one
                        // call. A false return becomes a failure result.
                        if (!bridge.getDatabase().saveRelightResult(recordId = recordId.toString(), relightPng = cleanPngBytes, assets = DerivedAssetCommit(creativeV2Json = derived.creativeV2JsonBytes, modifiedJpeg = derived.modifiedJpegBytes, thumbnailJpeg = derived.thumbnailJpegBytes), params = saveParams)) {
                            throw IllegalStateException("record save failed")
                        }
                        val editedJpegBytes = derived.modifiedJpegBytes
                        // The album copy is the modified JPEG when there is one, otherwise the
                        // clean PNG. Both cases read the album setting again here instead of using
                        // autoAlbumSaveEnabled, skip empty bytes, and do the write on a named pool
                        // thread.
                        if (editedJpegBytes != null) {
                            val applicationContext = bridge.activity.applicationContext
                            if (!LumaUtils.isSaveToAlbumEnabled()) {
                                Logger.info("PolaroidAlbumAutoSaver", "saveIfNeeded: disabled by camera setting.")
                            } else if (editedJpegBytes.isEmpty()) {
                                Logger.warn("PolaroidAlbumAutoSaver", "saveIfNeeded: edited JPEG is empty.")
                            } else {
                                val appContext = applicationContext.applicationContext
                                ThreadPools.executeNamed("polaroid-system-album-save", androidx.constraintlayout.motion.widget.a_2(appContext, editedJpegBytes, 20))
                            }
                        } else {
                            val applicationContext = bridge.activity.applicationContext
                            val fileName = bridge.exportBaseName()
                            if (!LumaUtils.isSaveToAlbumEnabled()) {
                                Logger.info("PolaroidAlbumAutoSaver", "saveRelightPngIfNeeded: disabled by camera setting.")
                            } else if (cleanPngBytes.isEmpty()) {
                                Logger.warn("PolaroidAlbumAutoSaver", "saveRelightPngIfNeeded: relight PNG is empty.")
                            } else {
                                val appContext = applicationContext.applicationContext
                                ThreadPools.executeNamed("polaroid-system-album-save", androidx.media3.common.util.f_2(appContext, 10, cleanPngBytes, fileName))
                            }
                        }
                        bridge.cancellationSignal.throwIfCancelled("export_written")
                        // The reported file name follows the same choice as the saved bytes. The
                        // hash, byte count and size describe savedBytes, not the PNG.
                        val relFilename = if (derived.modifiedJpegBytes != null) "modified.jpg" else "relight.png"
                        SaveResult(filename = relFilename, absolutePath = File(targetDir, relFilename).absolutePath, bytes = savedBytes.size, sha256 = RelightWebBridge.sha256Hex(savedBytes), width = derivedOptions.outWidth, height = derivedOptions.outHeight)
                    } else {
                        // The detached path encodes through the bridge using the legacy template
                        // and the album setting captured before the work began.
                        val export = bridge.encodeRelightExport(cleanPngBytes, RelightWebBridge.readRelightSourceSize(saveState), template, autoAlbumSaveEnabled, epochMillis)
                        bridge.cancellationSignal.throwIfCancelled("export_params")
                        val saveParams = bridge.buildSaveParams(requestId, saveState, pngBytes, export)
                        if (epochMillis != null) {
                            saveParams.put("timemark_date_millis", epochMillis)
                        }
                        bridge.cancellationSignal.throwIfCancelled("export_write")
                        // Only a positive recordId writes to the database, under a lock on the
                        // database object. A postcard template clears the creative instead of
                        // writing it. With a null template, template?.first == "postcard" is
                        // false, so the creative is written and not cleared.
                        val saved = if (recordId > 0L) {
                            val database = bridge.getDatabase()
                            synchronized(database) {
                                database.saveDerivedImage(recordId = recordId.toString(), jpgBytes = export.bytes, params = saveParams, writeCreative = !(template?.first == "postcard"), creativeJpgBytes = export.undecoratedCreativeBytes, clearCreative = template?.first == "postcard")
                            }
                        } else {
                            // Records with a non-positive id go to the debug save instead of the
                            // database.
                            bridge.saveDebugModifiedImage(export.bytes, saveParams)
                        }
                        if (!saved) {
                            throw IllegalStateException("record save failed")
                        }
                        // An album copy is queued only when the encoder returned album PNG bytes.
                        // The setting and empty-bytes checks match the attached path.
                        export.systemAlbumPngBytes?.let { systemAlbumPngBytes ->
                            val applicationContext = bridge.activity.applicationContext
                            val fileName = bridge.exportBaseName()
                            if (!LumaUtils.isSaveToAlbumEnabled()) {
                                Logger.info("PolaroidAlbumAutoSaver", "saveRelightPngIfNeeded: disabled by camera setting.")
                            } else if (systemAlbumPngBytes.isEmpty()) {
                                Logger.warn("PolaroidAlbumAutoSaver", "saveRelightPngIfNeeded: relight PNG is empty.")
                            } else {
                                val appContext = applicationContext.applicationContext
                                ThreadPools.executeNamed("polaroid-system-album-save", androidx.media3.common.util.f_2(appContext, 10, systemAlbumPngBytes, fileName))
                            }
                        }
                        bridge.cancellationSignal.throwIfCancelled("export_written")
                        Logger.info("LmLightBridge", "save relight modified image dbId=" + recordId + ", input=" + export.inputWidth + "x" + export.inputHeight + ", source=" + export.sourceWidth + "x" + export.sourceHeight + ", output=" + export.outputWidth + "x" + export.outputHeight + ", colorSpace=" + colorSpace.name + ", relightPng=" + cleanPngBytes.size + ", bytes=" + export.bytes.size)
                        SaveResult(filename = "modified.jpg", absolutePath = File(targetDir, "modified.jpg").absolutePath, bytes = export.bytes.size, sha256 = RelightWebBridge.sha256Hex(export.bytes), width = export.outputWidth, height = export.outputHeight)
                    }
                }
                val e = result.exceptionOrNull()
                // The cancellation is only logged here. The failed result is still posted below,
                // so the callback sees it as a failure.
                if (e != null && (e is RelightCancelledException || bridge.cancellationSignal.isCancelled())) {
                    Logger.info("LmLightBridge", "relight modified save cancelled, dbId=" + bridge.requireRecordDestination().recordId)
                }
                // The success or failure result is posted to the main thread together with the
                // bridge and onSaveFinished.
                ThreadPools.postToMain(androidx.media3.common.util.f_2(result, 14, bridge, onSaveFinished))
                return
            }
            1 -> {
                val runtime = owner as RouteRuntime
                val route = input as RouteTarget
                val source = dataA as RouteSource
                val pending = dataB as PendingRoute
                val span = dataC as TraceSpan
                val mainHandler = runtime.mainHandler
                try {
                    // The lookup by route id runs on this thread. Its result goes into a RouteTask
                    // posted to the main handler, and the return skips the fallback.
                    val backgroundResult = io.flutter.plugin.editing.a_2(16).A(route.id)
                    mainHandler.post(RouteTask(runtime, route, source, pending, backgroundResult, span))
                    return
                } catch (e: Exception) {
                    // Any failure falls through to the fallback task below.
                }
                // The fallback is reached only when the lookup or the post throws an Exception. It
                // posts an ImageImportTask for the same route, pending route and span.
                mainHandler.post(ImageImportTask(9, runtime, route, pending, span))
                return
            }
            2 -> {
                val activity = owner as CameraCaptureActivity
                val request = input as CameraModeSelectionRequest
                val modeState = dataA as CameraModeRuntimeState
                val decision = dataB as CameraModeSelectionTerminalDecision
                val callback = dataC as SelectionCallback
                // No cancellation check or error handling applies here. The activity's method runs
                // on whatever thread runs this task.
                activity.handleModeSelection(request, modeState, decision, callback)
                return
            }
            3 -> {
                val first = owner as Bitmap
                val second = input as Bitmap
                val cube = dataA as CubeLutData
                val lutData = dataB as ScalarLutData
                val secondCube = dataC as CubeLutData
                // The pipeline is initialized before any upload. The two bitmaps go to slots 4 and
                // 6, then the first cube LUT, the scalar LUT and the second cube LUT are loaded in
                // that order.
                FilmPipeline.initialize()
                FilmPipeline.bitmapTexture(first, 4)
                FilmPipeline.bitmapTexture(second, 6)
                FilmPipeline.lutCube(cube.data, cube.size)
                FilmPipeline.lutTexture(lutData.values)
                FilmPipeline.lutCube(secondCube.data, secondCube.size)
                return
            }
            else -> {
                val stub = owner as UploadServiceStub
                val request = input as Bundle
                // The descriptor may be null. Kotlin's use accepts a null receiver and otherwise
                // closes the descriptor once the upload finishes or fails.
                val inputPfd = dataA as ParcelFileDescriptor?
                val auth = dataB as AuthorizationService
                val callback = dataC as UploadCallback
                val service = stub.service
                // uploadFinished is shared with the delayed ServiceTask. It is set to true in the
                // finally block just before the timeout is cancelled, so that task can tell the
                // upload has ended.
                val uploadFinished = AtomicBoolean()
                val timeout = ThreadPools.scheduleDelayed(ServiceTask(service, uploadFinished, 5), 80000L)
                val resultCode = try {
                    inputPfd.use {
                        // The lock file sits in noBackupFilesDir. tryLock returns null when
                        // another process holds the lock, which gives result code 9 without
                        // calling performUpload. An overlapping lock from this process throws
                        // instead and falls into the catch that returns 8.
                        RandomAccessFile(File(service.noBackupFilesDir, "sls_analytics.lock"), "rw").use { lockFile ->
                            // Another holder of the lock is already uploading.
                            val lock = lockFile.channel.tryLock()
                            if (lock == null) {
                                9
                            } else {
                                try {
                                    // The code returned by performUpload becomes resultCode. The
                                    // lock is released even if the upload throws.
                                    service.performUpload(request, inputPfd, auth)
                                } finally {
                                    lock.release()
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any Exception or LinkageError becomes result code 8. Other Errors pass
                    // through after the finally block and skip deliverResult.
                    8
                } catch (e: LinkageError) {
                    8
                } finally {
                    // The finally block always clears the pending request and input, marks the
                    // upload finished, cancels the timeout and resets the uploading flag, so the
                    // service can accept the next upload.
                    service.pendingRequest = null
                    service.pendingInput = null
                    uploadFinished.set(true)
                    timeout.cancel(false)
                    service.uploading.set(false)
                }
                // The callback gets the original request bundle and the code chosen above: the
                // upload's own code, 9 when the lock was busy, or 8 on failure.
                SlsAnalyticsUploadService.deliverResult(callback, request, resultCode)
                return
            }
        }
    }
}
