/*
 * Turns one capture request into a preview result. The mode's color-matrix filter renders the
 * source, then an optional front-flash white fill and a horizontal mirror are applied. The final
 * bitmap is encoded twice: a quality-95 JPEG on the calling thread, and a second encode on one
 * background thread that all instances share, which the caller waits for before returning.
 * Intermediate bitmaps are recycled as each step replaces them, but the request's own source
 * bitmap is never recycled here. Timings, sizes and mode details go into string metadata, which is
 * logged and returned with the bitmap and both byte arrays.
 */
package app.render

import ai.ellalin.lumaq.diagnostics.DiagnosticThreadFactory
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import android.graphics.Color
import android.os.SystemClock
import androidx.media3.datasource.c_2
import androidx.media3.exoplayer.analytics.x_2
import app.camera6.FilterEffect
import app.image.CaptureRenderer
import app.imaging.ImageUtils
import app.imaging.RelightSupport
import app.lumaq.support.LumaUtils
import app.metrics.PerformanceTracker
import app.util.Logger
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import org.json.JSONException

/**
 * Built on the application context, so the renderer does not keep a shorter-lived context alive.
 */
class CameraModeFilterService(context: Context) {
    private val renderer = CaptureRenderer(context.applicationContext)

    @Throws(
        IOException::class,
        CloneNotSupportedException::class,
        InterruptedException::class,
        NoSuchAlgorithmException::class,
        ExecutionException::class,
        JSONException::class,
    )
    /**
     * Blocks the calling thread until both encodes finish; a failed or interrupted background
     * encode is rethrown as IOException.
     */
    fun renderPreview(
        request: CameraModeFilterRequest,
        pendingFileWrite: x_2?,
    ): CameraModeFilterPreviewResult {
        PerformanceTracker.summarySpec
        val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        val requestFinal = request
        val state = requestFinal.state
        val definition = state.definition
        val bitmap = requestFinal.sourceBitmap
        val outputBitmap: PostProcessResult
        // The filter is built from the mode definition and renders through the shared renderer;
        // its result carries the bitmap and the metadata that later steps extend.
        val processOutputBitmap = RelightSupport.createColorMatrixFilter(definition)
            .process(requestFinal, renderer)
        val applyFrontScreenFlashFill = applyFrontScreenFlashFill(requestFinal, processOutputBitmap.bitmap, processOutputBitmap.metadata)
        // Raw-look post-process specs are never mirrored here, even when shouldMirrorOutput is
        // set; needsPostProcess uses the same test.
        val applyFinalHorizontalMirror = if (!ImageUtils.isRawLookSpec(definition.postProcess)) {
            if (request.shouldMirrorOutput) {
                val applyFinalHorizontalMirror1 = applyFrontScreenFlashFill.bitmap
                val mirrorBitmap = support.PipelineUtils.mirrorBitmap(applyFinalHorizontalMirror1, true)
                // The pre-mirror bitmap is recycled only when mirroring made a new object and that
                // bitmap is an intermediate rather than the request's source, so the caller's
                // bitmap stays usable.
                if (mirrorBitmap !== applyFinalHorizontalMirror1 && applyFinalHorizontalMirror1 !== bitmap && !applyFinalHorizontalMirror1.isRecycled) {
                    applyFinalHorizontalMirror1.recycle()
                }
                PostProcessResult(
                    mirrorBitmap,
                    metadata = applyFrontScreenFlashFill.metadata + mapOf("finalHorizontalMirrorApplied" to "true"),
                )
            } else {
                applyFrontScreenFlashFill
            }
        } else {
            applyFrontScreenFlashFill
        }
        outputBitmap = applyFinalHorizontalMirror
        // This is the final output bitmap itself; the same object goes to the background task, to
        // the full JPEG encode below and into the returned result.
        val thumbBitmap = outputBitmap.bitmap
        val metadataBase = outputBitmap.metadata
        // The thumbnail is encoded on the background executor while the full JPEG is encoded here.
        val thumbFuture = encodeExecutor.submit(c_2(thumbBitmap, pendingFileWrite, 2))
        val modifiedEncodeStartedAt = SystemClock.elapsedRealtimeNanos()
        val filterCompressFormat = CompressFormat.JPEG
        val modifiedJpgBytes = encodeBitmap(
            thumbBitmap,
            filterCompressFormat,
            95,
        )
        // The observer gets the full JPEG bytes before the background encode is awaited, so it is
        // notified even if that encode later fails.
        if (request.rawStageObserver != null) {
            request.rawStageObserver.onStage(
                RawRenderStage(
                    ProcessStage.FinalJpeg,
                    encodedBytes = modifiedJpgBytes,
                    metadata = mapOf(
                        "contractStatus" to "available",
                        "encoding" to filterCompressFormat.name,
                        "quality" to "95",
                        "byteCount" to modifiedJpgBytes.size.toString(),
                    ),
                ),
            )
        }
        val modifiedJpgEncodeMs = PerformanceTracker.elapsedMsSince(modifiedEncodeStartedAt)
        // Waits for the background encode; its result must be an EncodedPreviewData, or the cast
        // throws ClassCastException.
        val thumbJpg = try {
            thumbFuture.get() as EncodedPreviewData
        } catch (e: InterruptedException) {
            // Restores the interrupt flag that get() cleared, so callers can still see the
            // interruption after it is wrapped in IOException.
            Thread.currentThread().interrupt()
            throw IOException("Interrupted while encoding thumb preview image", e)
        } catch (e: ExecutionException) {
            throw IOException("Failed to encode thumb preview image", e)
        }
        val thumbOutputFinal = thumbJpg.bytes
        // Keys put below replace any same-named keys from the filter and fill metadata.
        val previewStage = metadataBase.toMutableMap()
        previewStage.put(
            "filterOutputBytes",
            modifiedJpgBytes.size.toString(),
        )
        previewStage.put("filterOutputEncoding", "shared_modified_jpeg")
        previewStage.put("modifiedJpgQuality", "95")
        previewStage.put("modifiedJpgEncodeMs", formatMs(modifiedJpgEncodeMs))
        previewStage.put("thumbJpgEncodeMs", formatMs(thumbJpg.elapsedMs))
        // A missing pipelineKind counts as normal; only the exact value raw selects
        // rawVisibleFirst.
        previewStage.put(
            "previewStage",
            if (metadataBase["pipelineKind"] == "raw") "rawVisibleFirst" else "normalVisibleFirst",
        )
        // Taken after the background encode completes, so the total includes waiting for it.
        val elapsedMsSince = PerformanceTracker.elapsedMsSince(elapsedRealtimeNanos)
        previewStage.put("filterService", "CameraModeFilterService")
        previewStage.put("modeId", definition.id)
        previewStage.put("postProcessSpec", definition.postProcess.name)
        previewStage.put("outputRatio", state.outputRatio.label)
        // Normalises to 0..359 even for negative input: -90 gives (-90 + 360) % 360 = 270, and 450
        // gives (90 + 360) % 360 = 90.
        previewStage.put(
            "captureOrientationDegrees",
            ((requestFinal.captureOrientationDegrees % 360 + 360) % 360).toString(),
        )
        previewStage.put(
            "inputSize",
            "${bitmap.width}x${bitmap.height}",
        )
        previewStage.put(
            "outputSize",
            "${thumbBitmap.width}x${thumbBitmap.height}",
        )
        previewStage.put("modifiedJpgBytes", modifiedJpgBytes.size.toString())
        previewStage.put("thumbJpgBytes", thumbOutputFinal.size.toString())
        previewStage.put("elapsedMs", elapsedMsSince.toString())
        Logger.info(
            TAG,
            "renderPreview: mode=" + definition.id + ", spec=" + definition.postProcess + ", input=" + bitmap.width + "x" + bitmap.height + ", output=" + thumbBitmap.width + "x" + thumbBitmap.height + ", elapsedMs=" + elapsedMsSince,
        )
        Logger.info(
            TAG,
            "renderPreviewStages: mode=" + definition.id + ", pipeline=" + metadataBase["pipelineKind"] + ", " +
                    "modifiedJpgEncodeMs=" + formatMs(modifiedJpgEncodeMs) + ", " +
                    "thumbJpgEncodeMs=" + formatMs(thumbJpg.elapsedMs) + ", " +
                    "totalMs=" + formatMs(elapsedMsSince)
        )
        return CameraModeFilterPreviewResult(
            thumbBitmap,
            modifiedJpgBytes,
            thumbOutputFinal,
            previewStage,
        )
    }

    /**
     * Blends a white overlay over the source at 0.25 strength only when front_screen_flash_active
     * is exactly "true"; any other value or a missing key returns the input unchanged.
     */
    @Throws(Exception::class)
    private fun applyFrontScreenFlashFill(
        requestFinal: CameraModeFilterRequest,
        source: Bitmap,
        baseMetadata: Map<String, Any?>,
    ): PostProcessResult {
        if (requestFinal.captureMetadata["front_screen_flash_active"] != "true") {
            return PostProcessResult(source, metadata = baseMetadata)
        }
        val whiteFill = 0.25f
        return try {
            // The overlay is a single white pixel; the finally block recycles it whether
            // compositing succeeds or throws.
            val fillOverlay = createWhiteOverlay()
            val composited = try {
                gpu.raw.GpuDngDevelopHelper.compositeOverlay(source, fillOverlay, whiteFill.coerceIn(0.0f, 1.0f))
            } finally {
                fillOverlay.recycle()
            }
            // The pre-fill bitmap is recycled only after compositing succeeded, and only if it is
            // an intermediate rather than the request's source.
            if (source !== requestFinal.sourceBitmap && !source.isRecycled) {
                source.recycle()
            }
            PostProcessResult(
                composited,
                metadata = baseMetadata + mapOf(
                    "front_screen_flash_fill" to "soft_light_white",
                    "front_screen_flash_fill_strength" to whiteFill.toString(),
                ),
            )
        } catch (e: RuntimeException) {
            // Only RuntimeException is caught; when compositing throws, the source has not been
            // recycled, so it is returned with the unchanged metadata, while other exceptions
            // propagate.
            Logger.log(
                5,
                TAG,
                "applyFrontScreenFlashFill: GPU fill failed; keeping camera output.",
                e,
            )
            PostProcessResult(source, metadata = baseMetadata)
        }
    }

    /**
     * Encodes the bitmap, pre-sizing the buffer from a rough estimate of the encoded size.
     */
    @Throws(IOException::class)
    private fun encodeBitmap(
        bitmap: Bitmap,
        format: CompressFormat,
        quality: Int,
    ): ByteArray {
        // Multiplied as Long so large frames cannot overflow Int before dividing.
        val pixelCount = bitmap.height.toLong() * bitmap.width
        // The estimate only sets the initial buffer capacity and the stream grows past it if
        // needed; a 4000x3000 JPEG gives 12,000,000 / 4 = 3,000,000 bytes.
        val estimatedSize = when (format) {
            CompressFormat.PNG -> pixelCount
            CompressFormat.JPEG -> pixelCount / 4L
            else -> pixelCount / 3L
        }
        // Capacity is clamped to 65536..25165824 bytes, so a 100x100 JPEG, estimated at 2,500,
        // still starts at 65536.
        return ByteArrayOutputStream(estimatedSize.coerceAtLeast(65536L).coerceAtMost(25165824L).toInt()).use { stream ->
            if (!bitmap.compress(format, quality, stream)) {
                throw IOException("Failed to encode bitmap as $format")
            }
            stream.toByteArray()
        }
    }

    /**
     * The caller owns the returned bitmap and must recycle it, as applyFrontScreenFlashFill does.
     */
    private fun createWhiteOverlay(): Bitmap {
        val overlay = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        overlay.eraseColor(Color.WHITE)
        return overlay
    }

    companion object {
        private const val TAG = "CameraModeFilterService"
        /**
         * One thread shared by all instances, so background encodes from concurrent previews run
         * one at a time in submission order.
         */
        private val encodeExecutor = Executors.newSingleThreadExecutor(DiagnosticThreadFactory(1))

        fun needsPostProcess(spec: FilterEffect): Boolean = ImageUtils.isRawLookSpec(spec)
        /**
         * Locale.US keeps the decimal separator a dot on every device; 12.3456 gives "12.35".
         */
        private fun formatMs(ms: Double): String = String.format(Locale.US, "%.2f", ms)
    }

}
