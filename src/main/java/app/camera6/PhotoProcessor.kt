/*
 * Turns a captured or imported bitmap into the final filtered photo and records how long each
 * phase took. process first builds a working canvas by copying, rotating, cropping or resampling
 * according to the input scaling mode. It then asks the caller's factory for a render spec sized
 * to that canvas, loads the mode's LUTs and overlay resources through the shared
 * RawPostDevelopProcessor, and renders every stage on BitmapTextureCache.executor, blocking on
 * each submitted task. Overlay cache keys come from cacheKeyFor, which prewarmOverlay also uses
 * when it loads and submits an overlay ahead of time.
 */
package app.camera6

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import android.graphics.Matrix
import android.graphics.Rect
import android.os.SystemClock
import androidx.webkit.TaskCallable
import app.camera3.DispatchTask
import app.imaging.RelightSupport
import app.lumaq.support.LumaUtils
import app.metrics.PerformanceTracker
import app.render.InputScalingMode
import app.render.NormalCameraRenderSpec
import app.render.RawPostDevelopProcessor
import app.util.Logger
import gpu.raw.BitmapRenderTask
import gpu.raw.BitmapTextureCache
import gpu.raw.SourceEffect
import gpu.raw.NormalFilterParams
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.roundToInt

@Suppress("unused")
object PhotoProcessor {

    /**
     * Equal inputs always give the same key, for example "a.png@1080 x 1440@crop=full@flip=true",
     * or "crop=0,0,100,200" for a crop rectangle of (0,0,100,200).
     */
    fun cacheKeyFor(assetName: String, width: Int, height: Int, crop: Rect?, flipVertical: Boolean): String {
        val cropPart = crop?.let { "${it.left},${it.top},${it.right},${it.bottom}" } ?: "full"
        return "$assetName@${width} x ${height}@crop=$cropPart@flip=$flipVertical"
    }

    @JvmStatic
    fun loadAssetBitmap(
        context: Context,
        assetName: String,
        width: Int,
        height: Int,
        crop: Rect?,
        flipVertical: Boolean,
    ): Bitmap {
        // use closes the asset stream before scaling starts, and a null result from decodeStream
        // becomes an IllegalStateException naming the asset.
        val source = context.assets.open(assetName).use { input ->
            BitmapFactory.decodeStream(input)
        } ?: error("Normal filter overlay asset missing: $assetName")

        // When a crop is given, flipVertical is not passed on, so the flip only applies to the
        // full-frame scale path.
        return try {
            if (crop != null) {
                BitmapTextureCache.cropAndScale(source, width, height, crop)
            } else {
                BitmapTextureCache.scaleToFill(source, width, height, flipVertical)
            }
        } finally {
            // The decoded source is recycled even if scaling throws, so the returned bitmap has to
            // be a different object from source.
            source.recycle()
        }
    }

    fun prewarmOverlay(
        context: Context,
        assetName: String?,
        width: Int,
        height: Int,
        crop: Rect?,
        flipVertical: Boolean,
    ) {
        // With no asset name there is nothing to prewarm.
        if (assetName == null) return
        // The shared processor is created lazily with double-checked locking on its lock, the same
        // way process does it.
        val processor = RawPostDevelopProcessor.instance ?: synchronized(RawPostDevelopProcessor.lock) {
            RawPostDevelopProcessor.instance ?: support.PipelineUtils.createRegistry(context.applicationContext).also {
                RawPostDevelopProcessor.instance = it
            }
        }
        // The resolved path is used both for the cache key and to open the asset, so the key
        // matches the one process builds for the same resource, size, crop and flip.
        val assetPath = requireNotNull(processor.getResource(assetName).path)
        val key = cacheKeyFor(assetPath, width, height, crop, flipVertical)
        val bitmap = loadAssetBitmap(context, assetPath, width, height, crop, flipVertical)
        try {
            // Submits the loaded bitmap under its key and blocks until the task completes, and
            // rethrows its failure.
            BitmapTextureCache.executor.submit(DispatchTask(key, bitmap, 16)).get()
        } finally {
            // The local bitmap is released after the task finishes or fails, unless it has already
            // been recycled.
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
        }
    }

    /**
     * Prepares the working canvas, renders the normal filter stages on it and applies the output orientation.
     */
    fun process(
        context: Context,
        source: Bitmap,
        state: CameraModeRuntimeState,
        orientation: Int,
        inputScalingMode: InputScalingMode,
        renderSpecFactory: (Int, Int) -> NormalCameraRenderSpec,
    ): Bitmap {
        val definition = state.definition
        val processStartNanos = SystemClock.elapsedRealtimeNanos()
        val ratio = state.outputRatio
        val canvasBitmap = when (inputScalingMode) {
            // A pre-normalized source skips rotation and scaling; a mutable ARGB_8888 copy leaves
            // the caller's source untouched.
            InputScalingMode.PreNormalizedSource -> source.copy(Bitmap.Config.ARGB_8888, true)
            else -> {
                // A source wider than tall is rotated by -90 degrees into portrait before the
                // transform, and any other source is used as is.
                val working = if (source.width > source.height) rotateBitmap(source, if (source.width > source.height) -90f else 0f) else source
                val canvasTransform = RelightSupport.createNormalCanvasTransform(
                    ratio = ratio,
                    sourceWidth = working.width,
                    sourceHeight = working.height,
                    scalingMode = inputScalingMode,
                )
                // The scale and float crop offsets refer to working's pixels, as the bounds checks
                // below compare them with working's size.
                val requestedScale = canvasTransform.lanczosScale
                val left = canvasTransform.cropLeft
                val top = canvasTransform.cropTop
                val targetHeight = canvasTransform.targetHeight
                val targetWidth = canvasTransform.targetWidth

                // In this mode working is only resized to the target size, and the scale and crop
                // offsets are ignored.
                val scaled = if (
                    inputScalingMode == InputScalingMode.ImportedSourcePreservingAspect
                ) {
                    BitmapTextureCache.resizeBitmap(working, targetWidth, targetHeight)
                } else {
                    // A plain pixel copy is allowed only when the scale is 1 and both offsets are
                    // whole numbers, each within 0.0001, and the crop rectangle lies inside
                    // working. Example: working 3000x4000, target 3000x3000, scale 1, left 0, top
                    // 500 passes.
                    val usesDirectCrop = abs(requestedScale - 1f) <= 0.0001f &&
                        abs(left - left.roundToInt()) <= 0.0001f &&
                        abs(top - top.roundToInt()) <= 0.0001f &&
                        left.roundToInt() >= 0 &&
                        top.roundToInt() >= 0 &&
                        left.roundToInt() + targetWidth <= working.width &&
                        top.roundToInt() + targetHeight <= working.height
                    if (usesDirectCrop) {
                        Logger.info(
                            TAG,
                            "prepareNormalIosPostProcessCanvas: direct crop " +
                                "source=${working.width}x${working.height}, " +
                                "target=${targetWidth}x${targetHeight}, " +
                                "cropLeft=${left.roundToInt()}, cropTop=${top.roundToInt()}",
                        )
                        // This copies the crop rectangle out of working without resampling.
                        Bitmap.createBitmap(
                            working,
                            left.roundToInt(),
                            top.roundToInt(),
                            targetWidth,
                            targetHeight,
                        )
                    } else {
                        // These checks guard only the resampling path, because the direct crop has
                        // already checked its bounds.
                        require(targetWidth > 0 && targetHeight > 0) { "target size must be positive" }
                        require(requestedScale > 0f) { "scale must be positive" }
                        // Resampling with the requested scale and offsets runs on the cache
                        // executor, and this thread waits for the result.
                        BitmapTextureCache.executor.submit(
                            BitmapRenderTask(
                                working,
                                targetWidth,
                                targetHeight,
                                requestedScale,
                                left,
                                top,
                            ),
                        ).get()
                    }
                }
                // working is freed only when it is a rotated copy that did not itself become the
                // canvas; the caller's source is never recycled here.
                if (working !== source && working !== scaled) {
                    working.recycle()
                }
                if (inputScalingMode != InputScalingMode.ImportedSourcePreservingAspect) {
                    Logger.info(
                        TAG,
                        "prepareNormalIosPostProcessCanvas: ${source.width}x${source.height} -> ${targetWidth}x${targetHeight}, " +
                            "ratio=${ratio.displayName}, " +
                            "requestedScalingMode=${inputScalingMode}, " +
                            "effectiveScalingMode=${canvasTransform.effectiveScalingMode}, " +
                            "lanczosScale=${requestedScale}, cropLeft=${left}, cropTop=${top}",
                    )
                }
                scaled
            }
        }
        // Canvas time covers copying, rotation and scaling, but not building the render spec.
        val canvasPrepareElapsedMs = PerformanceTracker.elapsedMsSince(processStartNanos)
        val workingInputSize = "${canvasBitmap.width}x${canvasBitmap.height}"

        // The spec is sized from the canvas before the spec's own input rotation is applied.
        val renderSpec = renderSpecFactory(canvasBitmap.width, canvasBitmap.height)
        // Only specs that include SourceEffect.INSTANCE wait on the camera resource gate, which
        // can take up to two seconds.
        if (SourceEffect.INSTANCE in renderSpec.stages) {
            awaitCameraResourcePrewarm()
        }
        val normalFilterStartNanos = SystemClock.elapsedRealtimeNanos()
        val modeId = definition.id
        val softLightCrop = renderSpec.softLightCrop
        val screenResourceId = renderSpec.screenResourceId
        val auxiliaryLutResourceId = renderSpec.auxiliaryLutResourceId
        val rotatedCanvas = if (renderSpec.inputRotation == 0f) {
            canvasBitmap
        } else {
            rotateBitmap(canvasBitmap, renderSpec.inputRotation)
        }
        // These dimensions are taken after input rotation, and all overlay keys and fallbacks
        // below use them.
        val width = rotatedCanvas.width
        val height = rotatedCanvas.height
        val processor = RawPostDevelopProcessor.instance ?: synchronized(RawPostDevelopProcessor.lock) {
            RawPostDevelopProcessor.instance ?: support.PipelineUtils.createRegistry(context.applicationContext).also {
                RawPostDevelopProcessor.instance = it
            }
        }
        // A mode with no post LUT fails here with IllegalStateException before any rendering is
        // done.
        val lutResourceId = processor.getMode(modeId).postLut
            ?: throw IllegalStateException("Normal filter requires a LUT: $modeId")
        val lutResource = processor.getResource(lutResourceId)
        val lutPath = requireNotNull(lutResource.path)
        val lut = RelightSupport.loadCameraLut(context, lutResource)
        var auxiliaryLutPath: String? = null
        // The auxiliary path is assigned inside the branch so that its path and data are either
        // both set or both null.
        val auxiliaryLut = if (auxiliaryLutResourceId != null) {
            val auxiliaryResource = processor.getResource(auxiliaryLutResourceId)
            auxiliaryLutPath = requireNotNull(auxiliaryResource.path)
            RelightSupport.loadCameraLut(context, auxiliaryResource)
        } else {
            null
        }
        val softLightPath = requireNotNull(processor.getResource(renderSpec.softLightResourceId).path)
        // The soft-light overlay uses the spec's crop without flip, while the screen overlay below
        // uses no crop with flip; each key is built from the same arguments as its fallback.
        val softLightKey = cacheKeyFor(softLightPath, width, height, softLightCrop, false)
        val softLightFallback = BitmapFallback(context, softLightPath, width, height, softLightCrop, false)
        val screenOverlay = if (screenResourceId != null) {
            val screenPath = requireNotNull(processor.getResource(screenResourceId).path)
            val screenKey = cacheKeyFor(screenPath, width, height, null, true)
            CachedOverlay(screenKey, width, height, BitmapFallback(context, screenPath, width, height, null, true))
        } else {
            null
        }
        // The orientation is normalized into 0-359, so -90 becomes 270 and 450 becomes 90.
        val normalizedOrientation = (orientation % 360 + 360) % 360
        // try/finally frees the rotated intermediate canvas even when rendering fails, and
        // canvasBitmap is kept.
        val polishedBitmap = try {
            val params = NormalFilterParams(
                rotatedCanvas,
                renderSpec.stages,
                lut.data,
                lut.size,
                lutPath,
                softLightKey,
                width,
                height,
                softLightFallback,
                screenOverlay?.cacheKey,
                screenOverlay?.width ?: 0,
                screenOverlay?.height ?: 0,
                screenOverlay?.bitmapFallback,
                auxiliaryLut?.data,
                auxiliaryLut?.size ?: 0,
                auxiliaryLutPath,
                renderSpec.copyToDisplayP3,
            )
            // The rendered result is cast to Bitmap, so any other result type fails with
            // ClassCastException.
            val renderedBitmap = BitmapTextureCache.executor.submit(TaskCallable(params, 5)).get() as Bitmap
            // Only exact quarter turns rotate the output, so 45 maps to 0f and gets no rotation.
            val outputRotation = when (normalizedOrientation) {
                90 -> 90f
                180 -> 180f
                270 -> -90f
                else -> 0f
            }
            // Rotation is skipped at 0f, so renderedBitmap is returned as is.
            if (outputRotation == 0f) renderedBitmap else rotateBitmap(renderedBitmap, outputRotation)
        } finally {
            if (rotatedCanvas !== canvasBitmap) {
                rotatedCanvas.recycle()
            }
        }
        val normalFilterElapsedMs = PerformanceTracker.elapsedMsSince(normalFilterStartNanos)
        val p3ConversionStartNanos = SystemClock.elapsedRealtimeNanos()
        // Bitmap.setColorSpace relabels the pixels without converting their values, and it runs
        // only when the label differs.
        if (renderSpec.copyToDisplayP3) {
            val displayP3ColorSpace = ColorSpace.get(ColorSpace.Named.DISPLAY_P3)
            if (polishedBitmap.colorSpace != displayP3ColorSpace) {
                polishedBitmap.colorSpace = displayP3ColorSpace
            }
        }
        // The timing recorded as p3_conversion_ms covers only this relabel step.
        val p3ConversionElapsedMs = PerformanceTracker.elapsedMsSince(p3ConversionStartNanos)
        val totalElapsedMs = PerformanceTracker.elapsedMsSince(processStartNanos)
        // normal_filter_ms covers resource lookup, LUT loading, rendering and output rotation.
        PerformanceTracker.recordMetric(
            TAG,
            "camera_mode_photo_process",
            totalElapsedMs,
            mapOf(
                "mode" to definition.id,
                "spec" to definition.postProcess.name,
                "ratio" to ratio.displayName,
                "lut" to (state.lut?.id ?: "none"),
                "orientation" to normalizedOrientation.toString(),
                "input_size" to "${source.width}x${source.height}",
                "working_input_size" to workingInputSize,
                "size" to "${polishedBitmap.width}x${polishedBitmap.height}",
                "pipeline" to "ios-stage",
                "input_scaling_mode" to inputScalingMode.name,
                "canvas_prepare_ms" to canvasPrepareElapsedMs.toString(),
                "normal_filter_ms" to normalFilterElapsedMs.toString(),
                "p3_conversion_ms" to p3ConversionElapsedMs.toString(),
            ),
        )
        Logger.info(
            TAG,
            "process: mode=${definition.id}, spec=${definition.postProcess}, " +
                "pipeline=ios-stage, " +
                "ratio=${ratio.displayName}, lut=${state.lut?.id ?: "none"}, orientation=$normalizedOrientation, " +
                "inputSize=${source.width}x${source.height}, workingInputSize=$workingInputSize, " +
                "size=${polishedBitmap.width}x${polishedBitmap.height}, " +
                "inputScalingMode=${inputScalingMode.name}, " +
                "canvasPrepareMs=$canvasPrepareElapsedMs, normalFilterMs=$normalFilterElapsedMs, " +
                "p3ConversionMs=$p3ConversionElapsedMs, elapsedMs=$totalElapsedMs",
        )
        return polishedBitmap
    }

    fun rotateBitmap(bitmap: Bitmap, degrees: Float): Bitmap {
        // Degrees are cut to whole numbers and folded into 0-359, so -90f becomes 270 and 360f
        // becomes 0.
        val normalizedDegrees = ((degrees.toInt() % 360) + 360) % 360
        // A zero turn returns the same bitmap, so callers compare by identity before recycling.
        if (normalizedDegrees == 0) return bitmap
        val width = bitmap.width
        val height = bitmap.height
        val matrix = Matrix().apply {
            postRotate(normalizedDegrees.toFloat())
        }
        // The rotated copy uses filtering and swaps width and height for quarter turns.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true)
    }

    /**
     * Waits up to two seconds for the pending camera resource latch, then clears the slot only if
     * it still holds that latch. A timeout only logs a warning and processing goes on, while an
     * interrupt restores the thread's flag and throws IllegalStateException.
     */
    private fun awaitCameraResourcePrewarm() {
        // When no latch is pending, processing goes on without waiting.
        val latch = CameraCaptureResourcePool.pendingRelease.get() ?: return
        val startedAt = SystemClock.elapsedRealtime()
        val timeoutMs = 2_000L
        val completed = try {
            latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            throw IllegalStateException("Interrupted while awaiting camera capture prewarm", e)
        } finally {
            // The loop retries only while the slot still holds this latch and stops once it is
            // cleared or a newer latch has replaced it, which stays in place.
            while (!CameraCaptureResourcePool.pendingRelease.compareAndSet(latch, null)) {
                if (CameraCaptureResourcePool.pendingRelease.get() !== latch) {
                    break
                }
            }
        }
        // false means the wait timed out rather than completed.
        if (completed) {
            Logger.info(
                "CameraCaptureResourcePool",
                "camera capture resource prewarm gate passed: waited=${SystemClock.elapsedRealtime() - startedAt}ms",
            )
        } else {
            Logger.warn(
                "CameraCaptureResourcePool",
                "camera capture resource prewarm gate timed out: timeout=${timeoutMs}ms",
            )
        }
    }

    /**
     * This tag is used for every log line and for the recorded metric.
     */
    private const val TAG = "CameraModePhotoProcessor"
}
