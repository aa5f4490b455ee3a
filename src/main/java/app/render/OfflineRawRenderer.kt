/*
 * Renders an imported DNG offline through the regular camera-mode filter service and returns the
 * result only when it was a real RAW develop. renderOfflineDng checks the mode and container,
 * hashes the bytes and reads EXIF orientation, then renders with a stage observer; the first
 * RAW-developed stage bitmap is copied and submitted to a shared single-thread executor, whose
 * result supplies the display proxy PNG bytes and its elapsed time. After rendering it waits for
 * that task, rejects fallback renders reported in the metadata, and returns the bitmap, JPEGs,
 * proxy PNG, observed stages and extended metadata. Each failure surfaces as ProcessingException,
 * and the rendered bitmap is recycled on every rejection path.
 */
package app.render

import ai.ellalin.lumaq.diagnostics.DiagnosticThreadFactory
import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import androidx.exifinterface.media.ExifInterface
import app.camera6.CameraCategory
import app.camera6.OutputRatio
import app.codec.DngProcessingException
import app.codec.DngFallbackReason
import app.imaging.ImageUtils
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

internal class OfflineRawRenderer(context: Context) {

    /**
     * The application context is kept so that a renderer instance does not pin a shorter-lived
     * context such as an Activity.
     */
    private val appContext = context.applicationContext

    fun renderOfflineDng(request: RawOfflineRenderRequest): RawOfflineRenderResult {
        val modeState = request.modeState
        val sourceFilename = request.sourceFilename
        val dngBytes = request.dngBytes
        val mode = modeState.definition
        // Both checks run before any hashing or decoding, so unsupported input fails fast with
        // UnsupportedMode or InvalidDng.
        if (mode.category != CameraCategory.Raw || !ImageUtils.isRawLookSpec(mode.postProcess)) {
            throw ProcessingException(
                ProcessingFallbackReason.UnsupportedMode,
                "Mode ${mode.id} does not support DNG offline render",
                null
            )
        }
        if (!ImageUtils.isDngData(dngBytes)) {
            throw ProcessingException(ProcessingFallbackReason.InvalidDng, "Selected file is not a valid DNG container", null)
        }

        // Lowercase hex SHA-256 of the whole file, 64 characters; it forms the capture id and is
        // written to both capture metadata and the result, so identical DNG bytes always get the
        // same id.
        val inputHash = MessageDigest.getInstance("SHA-256").digest(dngBytes)
            .joinToString("") { byte -> "%02x".format(byte) }
        // EXIF is read from the DNG bytes themselves; a missing tag falls back to
        // ORIENTATION_NORMAL, while any read error becomes InvalidDng rather than a silent
        // default.
        val orientation = try {
            ExifInterface(ByteArrayInputStream(dngBytes)).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            ).let(ImageUtils::exifOrientationInfo)
        } catch (failure: Exception) {
            throw ProcessingException(ProcessingFallbackReason.InvalidDng, "Failed to read DNG EXIF orientation", failure)
        }
        val rawOrientationDegrees = orientation.rawOrientationDegrees
        val postDevelopCaptureOrientationDegrees = orientation.postDevelopOrientationDegrees
        // The output ratio is forced to 4:3 whatever ratio the mode state held, matching the
        // dng-4x3-v1 contract written to the metadata below.
        val deviceModeState = modeState.copy(outputRatio = OutputRatio.FOUR_BY_THREE)
        // Filled in by the render callback; the display proxy is encoded in the background.
        var displayProxyPngFuture: Future<DisplayProxyEncodeResult>? = null
        // Collects every stage the observer delivers, not just the first. They are returned as
        // diagnosticStages.
        val displayProxyRenderSpecs = mutableListOf<RawRenderStage>()
        // Placeholder source; the image itself comes from the DNG bytes.
        val sourceBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

        // Errors are normalized: ProcessingException passes through unchanged,
        // DngProcessingException is mapped reason by reason, and any other exception becomes
        // DecodeFailed.
        val renderResult = try {
            CameraModeFilterService(appContext).renderPreview(
                CameraModeFilterRequest(
                    sourceBitmap = sourceBitmap,
                    state = deviceModeState,
                    rawDngData = dngBytes,
                    captureMetadata = linkedMapOf(
                        "raw_decode_enabled" to "true",
                        "offline_raw_render" to "true",
                        "offline_raw_diagnostics" to false.toString(),
                        "raw_import_filename" to sourceFilename,
                        "raw_input_sha256" to inputHash,
                        "dng_exif_orientation" to orientation.exifOrientation.toString(),
                        "jpeg_orientation" to rawOrientationDegrees.toString(),
                        "post_develop_capture_orientation" to postDevelopCaptureOrientationDegrees.toString()
                    ),
                    captureOrientationDegrees = orientation.postDevelopOrientationDegrees,
                    shouldMirrorOutput = false,
                    isFrontCamera = false,
                    captureId = "raw-offline-$inputHash",
                    inputScalingMode = InputScalingMode.CaptureDefault,
                    rawStageObserver = RawRenderArtifactSink { stage ->
                        val stageBitmap = stage.bitmap
                        // A RawDeveloped stage whose bitmap is null does not schedule an encode,
                        // so a later RawDeveloped stage with a bitmap still can.
                        if (displayProxyPngFuture == null && stage.id == ProcessStage.RawDeveloped && stageBitmap != null) {
                            // Only the first RAW-developed stage schedules an encode; later stages
                            // are only appended. The executor is shared by all renderers and has
                            // one thread, so encodes queue.
                            displayProxyPngFuture = encodeDisplayProxyPng(stageBitmap)
                        }
                        displayProxyRenderSpecs += stage
                    }
                ),
                null
            )
        } catch (failure: ProcessingException) {
            throw failure
        } catch (failure: DngProcessingException) {
            // This when has no else branch, so a new DngFallbackReason value will not compile here
            // until it is mapped.
            val state = when (failure.reason) {
                DngFallbackReason.GPU_RAW_UNAVAILABLE -> ProcessingFallbackReason.GPU_RAW_UNAVAILABLE
                DngFallbackReason.GPU_RAW_RENDER_FAILED -> ProcessingFallbackReason.GPU_RAW_RENDER_FAILED
            }
            // The original message is kept; when it is null, the enum name is used instead.
            throw ProcessingException(state, failure.message ?: failure.reason.name, failure)
        } catch (failure: Exception) {
            throw ProcessingException(ProcessingFallbackReason.DecodeFailed, "DNG post-processing failed", failure)
        } finally {
            // Runs on success and on failure alike, so the 1x1 placeholder never outlives this
            // call.
            if (!sourceBitmap.isRecycled) {
                sourceBitmap.recycle()
            }
        }
        val bitmap = renderResult.bitmap
        val processingMetadata = renderResult.metadata
        // Wait time is measured apart from the task's own elapsed time, so the metadata shows how
        // long this thread blocked; it is near zero when the encode had already finished.
        val displayProxyWaitStartMs = SystemClock.elapsedRealtime()
        val displayProxy = try {
            // get() blocks with no timeout; a null future, meaning no RAW-developed bitmap was
            // observed, yields null here and is rejected below.
            displayProxyPngFuture?.get()
        } catch (failure: InterruptedException) {
            // The interrupt flag is restored before rethrowing so callers further up still see the
            // interruption.
            Thread.currentThread().interrupt()
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
            throw ProcessingException(ProcessingFallbackReason.DecodeFailed, "RAW display proxy encoding interrupted", failure)
        } catch (failure: ExecutionException) {
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
            // The task's own exception is unwrapped as the cause, falling back to the
            // ExecutionException itself when it has none.
            throw ProcessingException(
                ProcessingFallbackReason.DecodeFailed,
                "RAW display proxy encoding failed",
                failure.cause ?: failure
            )
        }
        val displayProxyWaitMs = SystemClock.elapsedRealtime() - displayProxyWaitStartMs
        if (
            displayProxy == null
        ) {
            // A null proxy means the observer never saw a RawDeveloped stage with a bitmap, which
            // is treated as a fallback render.
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
            throw ProcessingException(
                ProcessingFallbackReason.FallbackDetected,
                "DNG render did not produce raw_developed display proxy",
                null
            )
        }
        // Missing or null entries become empty strings; an empty inputKind fails the rawDng prefix
        // check, so absent metadata is always rejected.
        val inputKind = processingMetadata["inputKind"] as String? ?: ""
        val rawDevelopParity = processingMetadata["rawDevelopParity"] as String? ?: ""
        val rawDecode = processingMetadata["rawDecode"] as String? ?: ""
        // inputKind must start with rawDng, and even then a rawDecode of platformDecodeFailed or
        // disabledByMetadata, or a parity of not_aligned_fallback, still throws FallbackDetected.
        if (
            !inputKind.startsWith("rawDng") ||
            rawDevelopParity == "not_aligned_fallback" ||
            rawDecode == "disabledByMetadata" ||
            rawDecode == "platformDecodeFailed"
        ) {
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
            throw ProcessingException(
                ProcessingFallbackReason.FallbackDetected,
                "DNG render rejected fallback: inputKind=$inputKind rawDecode=$rawDecode rawDevelopParity=$rawDevelopParity",
                null
            )
        }

        // Example: "IMG 01.dng" becomes "IMG 01", then "IMG_01", giving "IMG_01_<mode
        // id>_android.jpg"; ".dng" leaves a blank base, so "original" is used, and a name with no
        // dot is kept whole.
        val baseFilename = sourceFilename.substringBeforeLast(".").ifBlank { "original" }
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
        val outputFilename = "${baseFilename}_${mode.id}_android.jpg"
        // The offline keys are added after the pipeline's metadata, so on any key clash these
        // values win.
        val metadata = processingMetadata + mapOf(
            "offlineRawContract" to "dng-4x3-v1",
            "offlineRawInputSha256" to inputHash,
            "offlineRawOrientationDegrees" to rawOrientationDegrees.toString(),
            "offlineRawPostDevelopCaptureOrientationDegrees" to
                postDevelopCaptureOrientationDegrees.toString(),
            "offlineRawDisplayProxyMaxLongEdge" to "1600",
            "offlineRawDisplayProxyEncodeMs" to displayProxy.elapsedMs.toString(),
            "offlineRawDisplayProxyWaitMs" to displayProxyWaitMs.toString(),
            "offlineRawOutputFilename" to outputFilename
        )

        // The bitmap is not recycled on this path, so the caller owns it from here; the observed
        // stages are copied into a read-only list.
        return RawOfflineRenderResult(
            bitmap = bitmap,
            modifiedJpgBytes = renderResult.modifiedJpgBytes,
            thumbJpgBytes = renderResult.thumbJpgBytes,
            metadata = metadata,
            inputSha256 = inputHash,
            outputFilename = outputFilename,
            displayProxyPngBytes = displayProxy.pngBytes,
            diagnosticStages = displayProxyRenderSpecs.toList()
        )
    }

    /**
     * Copies the stage bitmap, scaled down to a long edge of at most 1600 px, before the pipeline
     * frees it, and encodes the copy as PNG in the background.
     */
    private fun encodeDisplayProxyPng(bitmap: Bitmap): Future<DisplayProxyEncodeResult> {
        // The start time is taken before scaling and passed to the task, so the copy made on the
        // calling thread falls inside the measured span.
        val startTime = SystemClock.elapsedRealtime()
        // Example: a 4000x3000 bitmap gives scale 0.4 and a 1600x1200 proxy, while a 1200x900
        // bitmap gives scale 1 and is copied at full size; each scaled side is clamped to at least
        // 1 px.
        val scale = minOf(1f, 1600f / maxOf(bitmap.width, bitmap.height))
        val proxy = if (scale < 1f) {
            Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true)
        } else {
            // A null config falls back to ARGB_8888, and the copy is immutable.
            bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false)
        }
        return DISPLAY_PROXY_ENCODER.submit(BitmapCropTask(this, proxy, startTime))
    }

    companion object {
        /**
         * One thread is created per process for all instances, and nothing here shuts it down.
         */
        private val DISPLAY_PROXY_ENCODER: ExecutorService = Executors.newSingleThreadExecutor(
            DiagnosticThreadFactory(2)
        )

        /**
         * PNG is lossless, so the quality argument has no effect; a false return from compress
         * becomes IllegalStateException, and use closes the stream either way.
         */
        @JvmStatic
        fun encodePng(bitmap: Bitmap): ByteArray {
            return ByteArrayOutputStream().use { output ->
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                    throw IllegalStateException("Failed to encode RAW display proxy")
                }
                output.toByteArray()
            }
        }
    }
}
