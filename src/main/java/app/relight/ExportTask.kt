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

class ExportTask(val owner: Any?, val input: Any?, val dataA: Any?, val dataB: Any?, val dataC: Any?, val kind: Int) : Runnable {
    override fun run() {
        when (this.kind) {
            0 -> {
                val wrapped2 = owner as RelightWebBridge
                val inputUrl = input as String
                val pendingMetaJson = dataA as String
                val incomingEditJson = dataB as String
                val wrapped3 = dataC as (Boolean, String?) -> Unit
                if (wrapped2.cancellationSignal.isCancelled()) {
                    Logger.info("LmLightBridge", "skip relight modified save after cancellation, dbId=" + wrapped2.requireRecordDestination().recordId)
                    return
                }
                // closed is set only after the cancellation check passes. A cancelled request
                // returns without touching it.
                wrapped2.closed.set(true)
                // Every failure inside this block is captured in result, not thrown. Both success
                // and failure reach the main thread through the post below.
                val result = kotlin.runCatching {
                    wrapped2.cancellationSignal.throwIfCancelled("export_decode")
                    val pngBytes = RelightWebBridge.decodePngDataUrl(inputUrl)
                    val wrapped = RelightWebBridge.parseSaveState(pendingMetaJson)
                    val targetDbId = wrapped2.requireRecordDestination()
                    val targetDir = targetDbId.photoDir
                    // The output is sRGB unless a non-empty filter_output.jpg exists whose header
                    // reports Display P3. Only bounds are decoded, so no pixels are loaded.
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
                    val already = ImageUtils.createPluginRegistry(wrapped2.activity)
                    // A dbId above zero means the save goes to a database record. Zero or less
                    // takes the debug save path further down.
                    val incomingPngBytes = wrapped2.requireRecordDestination().recordId
                    val timemarkDate = if (incomingPngBytes > 0L) {
                        wrapped2.getDatabase().loadCreativeV2Json(incomingPngBytes.toString())
                    } else {
                        null
                    }?.let { opaqueBytes -> (already.primary as animal.collage.snapshot.CreativeSnapshotCodecRegistry).decode(opaqueBytes) }
                    // This is the legacy case: the record has no creative JSON, but a
                    // creative.json file is still in the directory.
                    val hasLegacyV1 = timemarkDate == null && File(targetDir, "creative.json").isFile
                    val template = if (timemarkDate == null) {
                        wrapped2.loadCreative()
                    } else {
                        null
                    }
                    // Legacy metadata that no template can be loaded from is rejected rather than
                    // saved without its template.
                    if (hasLegacyV1 && template == null) {
                        throw IllegalArgumentException("Invalid legacy creative metadata")
                    }
                    val epochMillis = if (incomingPngBytes > 0L) {
                        val msEpoch = wrapped2.getDatabase().getRecord(incomingPngBytes.toString())
                        // The timestamp is used only when the record's timemarkId is 1. Any other
                        // id, or a missing record, gives null.
                        if (msEpoch == null) null else if (msEpoch.timemarkId == 1) wrapped2.getDatabase().getTimemarkDateMillis(incomingPngBytes.toString()) else null
                    } else {
                        null
                    }
                    wrapped2.cancellationSignal.throwIfCancelled("export_write_relight_png")
                    // Only database records without legacy metadata take the renderer path. All
                    // others render via renderExport.
                    val isAttached = incomingPngBytes > 0L && !hasLegacyV1
                    lateinit var cleanPngBytes: ByteArray
                    if (isAttached) {
                        RelightWebBridge.requireLosslessPng(pngBytes)
                        cleanPngBytes = ColorSpaces2.convertPngToDisplayP3(pngBytes, colorSpace)
                    } else {
                        // On the non-attached path, relight.png is written to disk before
                        // rendering, so it exists even if a later step fails.
                        targetDir.mkdirs()
                        RelightWebBridge.requireLosslessPng(pngBytes)
                        cleanPngBytes = ColorSpaces2.convertPngToDisplayP3(pngBytes, colorSpace)
                        val cleanFile = File(targetDir, "relight.png")
                        RelightWebBridge.writeAtomically(cleanFile, cleanPngBytes)
                    }
                    wrapped2.cancellationSignal.throwIfCancelled("export_encode")
                    if (isAttached) {
                        val parsedWidth = RelightWebBridge.readRelightSourceSize(wrapped)
                        val saveToAlbumByteArray = RelightPhotoFiles.relightPostcardLayer(wrapped2.activity, "relight.png", cleanPngBytes, timemarkDate, usePostcardLayer = true, expectedSize = parsedWidth)
                        val legacyV1Template = CreativeRenderer(wrapped2.activity, already)
                        val bitmapOutput = epochMillis?.let { newDate -> TimestampSnapshot(newDate) }
                        val legacyV1Template2 = DerivedOperation.RELIGHT
                        val legacyV1Template3 = legacyV1Template.render(DerivedImageRequest(operation = legacyV1Template2, baseImageBytes = saveToAlbumByteArray.bytes, creativeSnapshot = timemarkDate, timestampSnapshot = bitmapOutput, baseRole = BaseRole.REAPPLY_AFTER_RELIGHT, renderCreativeEffect = saveToAlbumByteArray.renderCreativeEffect))
                        val options = BitmapFactory.Options()
                        options.inJustDecodeBounds = true
                        BitmapFactory.decodeByteArray(cleanPngBytes, 0, cleanPngBytes.size, options)
                        // This rejects PNG bytes whose header cannot be decoded before anything is
                        // written to the database.
                        if (options.outWidth <= 0 || options.outHeight <= 0) {
                            throw IllegalStateException("relight size unavailable")
                        }
                        // When the renderer produces no modified JPEG, the clean PNG stands in as
                        // the saved bytes. The filename below follows the same choice.
                        val saveToAlbumByteArray2 = legacyV1Template3.modifiedJpegBytes ?: cleanPngBytes
                        val derivedOptions = BitmapFactory.Options()
                        derivedOptions.inJustDecodeBounds = true
                        BitmapFactory.decodeByteArray(saveToAlbumByteArray2, 0, saveToAlbumByteArray2.size, derivedOptions)
                        if (derivedOptions.outWidth <= 0 || derivedOptions.outHeight <= 0) {
                            throw IllegalStateException("derived relight size unavailable")
                        }
                        // Input and source sizes both come from the clean PNG, while output sizes
                        // come from the bytes actually saved.
                        val thumbnailOutput = EncodedJpeg(bytes = saveToAlbumByteArray2, inputWidth = options.outWidth, inputHeight = options.outHeight, sourceWidth = options.outWidth, sourceHeight = options.outHeight, outputWidth = derivedOptions.outWidth, outputHeight = derivedOptions.outHeight, systemAlbumPngBytes = null, undecoratedCreativeBytes = null)
                        val absolutePath = wrapped2.buildSaveParams(incomingEditJson, wrapped, pngBytes, thumbnailOutput)
                        if (epochMillis != null) {
                            absolutePath.put("timemark_date_millis", epochMillis)
                        }
                        wrapped2.cancellationSignal.throwIfCancelled("export_write")
                        if (!wrapped2.getDatabase().saveRelightResult(recordId = incomingPngBytes.toString(), relightPng = cleanPngBytes, assets = DerivedAssetCommit(creativeV2Json = legacyV1Template3.creativeV2JsonBytes, modifiedJpeg = legacyV1Template3.modifiedJpegBytes, thumbnailJpeg = legacyV1Template3.thumbnailJpegBytes), params = absolutePath)) {
                            throw IllegalStateException("record save failed")
                        }
                        val editedJpegBytes = legacyV1Template3.modifiedJpegBytes
                        if (editedJpegBytes != null) {
                            val applicationContext = wrapped2.activity.applicationContext
                            // The album setting is read again here rather than reusing
                            // autoAlbumSaveEnabled, so this branch reflects its value at save
                            // time.
                            if (!LumaUtils.isSaveToAlbumEnabled()) {
                                Logger.info("PolaroidAlbumAutoSaver", "saveIfNeeded: disabled by camera setting.")
                            } else if (editedJpegBytes.isEmpty()) {
                                Logger.warn("PolaroidAlbumAutoSaver", "saveIfNeeded: edited JPEG is empty.")
                            } else {
                                val appContext = applicationContext.applicationContext
                                ThreadPools.executeNamed("polaroid-system-album-save", androidx.constraintlayout.motion.widget.a_2(appContext, editedJpegBytes, 20))
                            }
                        } else {
                            val applicationContext = wrapped2.activity.applicationContext
                            val fileName = wrapped2.exportBaseName()
                            if (!LumaUtils.isSaveToAlbumEnabled()) {
                                Logger.info("PolaroidAlbumAutoSaver", "saveRelightPngIfNeeded: disabled by camera setting.")
                            } else if (cleanPngBytes.isEmpty()) {
                                Logger.warn("PolaroidAlbumAutoSaver", "saveRelightPngIfNeeded: relight PNG is empty.")
                            } else {
                                val appContext = applicationContext.applicationContext
                                ThreadPools.executeNamed("polaroid-system-album-save", androidx.media3.common.util.f_2(appContext, 10, cleanPngBytes, fileName))
                            }
                        }
                        wrapped2.cancellationSignal.throwIfCancelled("export_written")
                        // The name must match the choice made above: modified.jpg when the
                        // renderer produced a JPEG, relight.png otherwise.
                        val relFilename = if (legacyV1Template3.modifiedJpegBytes != null) "modified.jpg" else "relight.png"
                        SaveResult(filename = relFilename, absolutePath = File(targetDir, relFilename).absolutePath, bytes = saveToAlbumByteArray2.size, sha256 = RelightWebBridge.sha256Hex(saveToAlbumByteArray2), width = derivedOptions.outWidth, height = derivedOptions.outHeight)
                    } else {
                        val saveToAlbumByteArray2 = wrapped2.encodeRelightExport(cleanPngBytes, RelightWebBridge.readRelightSourceSize(wrapped), template, autoAlbumSaveEnabled, epochMillis)
                        wrapped2.cancellationSignal.throwIfCancelled("export_params")
                        val saveToAlbumBytes = wrapped2.buildSaveParams(incomingEditJson, wrapped, pngBytes, saveToAlbumByteArray2)
                        if (epochMillis != null) {
                            saveToAlbumBytes.put("timemark_date_millis", epochMillis)
                        }
                        wrapped2.cancellationSignal.throwIfCancelled("export_write")
                        val saved = if (incomingPngBytes > 0L) {
                            val database = wrapped2.getDatabase()
                            // Holding the database's monitor serialises this write with any other
                            // code that synchronises on the same object.
                            synchronized(database) {
                                // Postcard templates skip the album sync and crop the modified
                                // image. All other kinds sync and do not crop.
                                database.saveDerivedImage(recordId = incomingPngBytes.toString(), jpgBytes = saveToAlbumByteArray2.bytes, params = saveToAlbumBytes, writeCreative = !(template?.first == "postcard"), creativeJpgBytes = saveToAlbumByteArray2.undecoratedCreativeBytes, clearCreative = template?.first == "postcard")
                            }
                        } else {
                            wrapped2.saveDebugModifiedImage(saveToAlbumByteArray2.bytes, saveToAlbumBytes)
                        }
                        if (!saved) {
                            throw IllegalStateException("record save failed")
                        }
                        // An album copy is saved only when the render returned PNG bytes for it.
                        saveToAlbumByteArray2.systemAlbumPngBytes?.let { systemAlbumPngBytes ->
                            val applicationContext = wrapped2.activity.applicationContext
                            val fileName = wrapped2.exportBaseName()
                            if (!LumaUtils.isSaveToAlbumEnabled()) {
                                Logger.info("PolaroidAlbumAutoSaver", "saveRelightPngIfNeeded: disabled by camera setting.")
                            } else if (systemAlbumPngBytes.isEmpty()) {
                                Logger.warn("PolaroidAlbumAutoSaver", "saveRelightPngIfNeeded: relight PNG is empty.")
                            } else {
                                val appContext = applicationContext.applicationContext
                                ThreadPools.executeNamed("polaroid-system-album-save", androidx.media3.common.util.f_2(appContext, 10, systemAlbumPngBytes, fileName))
                            }
                        }
                        wrapped2.cancellationSignal.throwIfCancelled("export_written")
                        Logger.info("LmLightBridge", "save relight modified image dbId=" + incomingPngBytes + ", input=" + saveToAlbumByteArray2.inputWidth + "x" + saveToAlbumByteArray2.inputHeight + ", source=" + saveToAlbumByteArray2.sourceWidth + "x" + saveToAlbumByteArray2.sourceHeight + ", output=" + saveToAlbumByteArray2.outputWidth + "x" + saveToAlbumByteArray2.outputHeight + ", colorSpace=" + colorSpace.name + ", relightPng=" + cleanPngBytes.size + ", bytes=" + saveToAlbumByteArray2.bytes.size)
                        SaveResult(filename = "modified.jpg", absolutePath = File(targetDir, "modified.jpg").absolutePath, bytes = saveToAlbumByteArray2.bytes.size, sha256 = RelightWebBridge.sha256Hex(saveToAlbumByteArray2.bytes), width = saveToAlbumByteArray2.outputWidth, height = saveToAlbumByteArray2.outputHeight)
                    }
                }
                val e = result.exceptionOrNull()
                // Cancellation here is only logged. The result, success or failure, is still
                // posted.
                if (e != null && (e is RelightCancelledException || wrapped2.cancellationSignal.isCancelled())) {
                    Logger.info("LmLightBridge", "relight modified save cancelled, dbId=" + wrapped2.requireRecordDestination().recordId)
                }
                ThreadPools.postToMain(androidx.media3.common.util.f_2(result, 14, wrapped2, wrapped3))
                return
            }
            1 -> {
                val wrapped3 = owner as RouteRuntime
                val wrapped = input as RouteTarget
                val m = dataA as RouteSource
                val requestToken = dataB as PendingRoute
                val traceContext2 = dataC as TraceSpan
                val mainHandler = wrapped3.mainHandler
                try {
                    // Any exception from this lookup falls back to ImageImportTask. Success posts
                    // PremiumLuma2025Task, and exactly one of the two is posted.
                    val backgroundResult = io.flutter.plugin.editing.a_2(16).A(wrapped.id)
                    mainHandler.post(RouteTask(wrapped3, wrapped, m, requestToken, backgroundResult, traceContext2))
                    return
                } catch (e: Exception) {
                    // Any failure falls through to the fallback task below.
                }
                mainHandler.post(ImageImportTask(9, wrapped3, wrapped, requestToken, traceContext2))
                return
            }
            2 -> {
                val unsafeRef = owner as CameraCaptureActivity
                val pid = input as CameraModeSelectionRequest
                val caption = dataA as CameraModeRuntimeState
                val string2 = dataB as CameraModeSelectionTerminalDecision
                val elapsed = dataC as SelectionCallback
                unsafeRef.handleModeSelection(pid, caption, string2, elapsed)
                return
            }
            3 -> {
                val render = owner as Bitmap
                val ptr = input as Bitmap
                val textureId = dataA as CubeLutData
                val lutData = dataB as ScalarLutData
                val version = dataC as CubeLutData
                // initialize runs before any texture or LUT call.
                FilmPipeline.initialize()
                FilmPipeline.bitmapTexture(render, 4)
                FilmPipeline.bitmapTexture(ptr, 6)
                FilmPipeline.lutCube(textureId.data, textureId.size)
                FilmPipeline.lutTexture(lutData.values)
                FilmPipeline.lutCube(version.data, version.size)
                return
            }
            else -> {
                val state = owner as UploadServiceStub
                val request = input as Bundle
                val inputPfd = dataA as ParcelFileDescriptor?
                val dataJson = dataB as AuthorizationService
                val callback = dataC as UploadCallback
                val service = state.service
                val uploadFinished = AtomicBoolean()
                // The timeout fires after 80000 ms (80 s) unless cancelled. It shares
                // uploadFinished with the upload path, so a completed upload can be told apart
                // from one that is still running.
                val timeout = ThreadPools.scheduleDelayed(ServiceTask(service, uploadFinished, 5), 80000L)
                val resultCode = try {
                    // use also accepts a null descriptor and closes it only when present. A
                    // descriptor that is passed in is closed on every path, including the
                    // busy-lock path.
                    inputPfd.use {
                        RandomAccessFile(File(service.noBackupFilesDir, "sls_analytics.lock"), "rw").use { lockFile ->
                            // Another holder of the lock is already uploading.
                            val lock = lockFile.channel.tryLock()
                            if (lock == null) {
                                9
                            } else {
                                try {
                                    service.performUpload(request, inputPfd, dataJson)
                                } finally {
                                    // The lock is released before the RandomAccessFile closes, and
                                    // even when performUpload throws.
                                    lock.release()
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any failure in locking or uploading maps to result code 8. A busy lock maps
                    // to 9 instead.
                    8
                } catch (e: LinkageError) {
                    8
                } finally {
                    // This cleanup runs on success, on failure and on a busy lock, so the service
                    // is never left marked as uploading.
                    service.pendingRequest = null
                    service.pendingInput = null
                    // uploadFinished is set before the timeout is cancelled, so a timeout task
                    // that is already running sees the upload as finished.
                    uploadFinished.set(true)
                    timeout.cancel(false)
                    service.uploading.set(false)
                }
                // The callback is invoked exactly once, after the state is reset, with 9, 8 or the
                // upload's own code.
                SlsAnalyticsUploadService.deliverResult(callback, request, resultCode)
                return
            }
        }
    }
}
