/*
 * Turns a region of a bitmap into face-parsing logits by running a bundled LiteRT model through
 * native inference. parseFace first finds the model file in app storage, copying it out of the
 * bundled assets when it is absent or empty. It then clamps the crop, letterboxes it onto a black
 * 512x512 canvas and writes normalized RGB floats. The input goes to LiteRtNativeInference on the
 * accelerator the backend selects, and the first successful attempt returns the logits together
 * with the letterbox geometry. A missing model or a failure of every attempt ends in an
 * IOException, while cancellation is rethrown unchanged.
 */
package app.relight

import ai.ellalin.lumaq.relight.LiteRtNativeInference
import ai.ellalin.lumaq.relight.RelightCancellationSignal
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.SystemClock
import android.util.Log
import app.tuning.InferenceThreadSettings
import app.util.Logger
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.max
import kotlin.math.min

/**
 * Keeps no state between calls: each parseFace call resolves the model and allocates its own
 * buffers.
 */
object FaceParser {

    private const val TAG = "FaceParseLiteRt"
    private const val MODEL_REPOSITORY_TAG = "FaceParseModelRepository"
    /**
     * Side length of the square model input; the letterbox canvas, the input array and the logits
     * array all derive from it.
     */
    private const val BISENET_STATIC_MODEL_SIZE = 512

    /**
     * Matches any character other than a letter, digit, dot, underscore or hyphen, so replacing
     * matches turns "a b+c" into "a_b_c" for use as a GPU cache key.
     */
    val INVALID_FILENAME_CHARS = Regex("[^A-Za-z0-9._-]")

    /**
     * The bitmap must have at least one pixel in each dimension, otherwise clamping the crop
     * throws IllegalArgumentException because the range becomes 0..-1. Returns on the first
     * successful inference attempt and throws IOException when the model cannot be resolved or
     * every attempt fails.
     */
    fun parseFace(
        context: Context,
        bitmap: Bitmap,
        crop: Rect,
        cancellationSignal: RelightCancellationSignal,
        faceParseBackend: FaceParseBackend,
    ): ModelOutput {
        val appContext = context.applicationContext
        // Use the model from app storage, copying the bundled asset there when it is missing.
        val modelDir = File(appContext.applicationContext.filesDir, "models/face_parse")
        val modelTarget = File(modelDir, "bisenet_resnet18_512_static_float16.tflite")
        // A zero-length file counts as missing, so an empty file left behind earlier triggers a
        // fresh copy instead of being handed to the runtime.
        var resolvedModel: File? = modelTarget.takeIf { it.isFile && it.length() > 0L }
        if (resolvedModel == null) {
            var candidate: File? = modelTarget
            if (!modelTarget.isFile || modelTarget.length() <= 0L) {
                // runCatching turns any copy failure, including an asset that is not bundled, into
                // a null candidate; the single user-facing error is thrown below when nothing
                // usable was found.
                val copyResult = runCatching {
                    appContext.assets.open("models/face_parse/bisenet_resnet18_512_static_float16.tflite").use { assetStream ->
                        val parentDir = modelTarget.parentFile
                        if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
                            throw IOException("Failed to create face parse model dir: ${parentDir.absolutePath}")
                        }
                        // Writing to a .tmp sibling and then renaming keeps a half-written model
                        // from ever sitting under the real name; a leftover .tmp is simply
                        // overwritten on the next copy.
                        val tmpFile = File(parentDir, "${modelTarget.name}.tmp")
                        FileOutputStream(tmpFile).use { output -> assetStream.copyTo(output) }
                        // The existing target is deleted first because File.renameTo onto an
                        // existing destination is platform-dependent; on either failure the temp
                        // file is removed before throwing.
                        if (modelTarget.exists() && !modelTarget.delete()) {
                            tmpFile.delete()
                            throw IOException("Failed to replace face parse model: ${modelTarget.absolutePath}")
                        }
                        if (!tmpFile.renameTo(modelTarget)) {
                            tmpFile.delete()
                            throw IOException("Failed to move face parse model to ${modelTarget.absolutePath}")
                        }
                        Logger.info(MODEL_REPOSITORY_TAG, "copied face parse model asset to ${modelTarget.absolutePath}")
                        modelTarget
                    }
                }
                val copyError = copyResult.exceptionOrNull()
                // assets.open throws FileNotFoundException when the asset is not bundled, which is
                // an expected case and is not logged; any other copy error is logged as a warning.
                if (copyError != null && copyError !is FileNotFoundException) {
                    Logger.log(Log.WARN, MODEL_REPOSITORY_TAG, "copy face parse model asset failed", copyError)
                }
                candidate = copyResult.getOrNull()
            }
            // The copied file is checked again, so an empty copy still counts as missing.
            resolvedModel = candidate?.takeIf { it.isFile && it.length() > 0L }
        }
        val modelFile = resolvedModel
            ?: throw IOException("Face Parse LiteRT model missing. Put bisenet_resnet18_512_static_float16.tflite under ${File(context.applicationContext.applicationContext.filesDir, "models/face_parse").absolutePath} or bundle asset models/face_parse/bisenet_resnet18_512_static_float16.tflite.")
        // Clamps the crop to the bitmap; for a 1000x800 bitmap, crop (-20, 50, 1200, 900) becomes
        // (0, 50, 1000, 800).
        val normalizedContentRect = Rect(
            crop.left.coerceIn(0, bitmap.width - 1),
            crop.top.coerceIn(0, bitmap.height - 1),
            crop.right.coerceIn(1, bitmap.width),
            crop.bottom.coerceIn(1, bitmap.height),
        )
        // A crop that collapses after clamping, such as (900, 0, 100, 800), falls back to the
        // whole bitmap.
        if (normalizedContentRect.width() <= 0 || normalizedContentRect.height() <= 0) {
            normalizedContentRect.set(0, 0, bitmap.width, bitmap.height)
        }
        // Fits the crop's longer side to 512 while keeping its aspect ratio; a 1000x500 crop gives
        // scale min(0.512, 1.024) = 0.512, so the content is 512x256, padLeft 0 and padTop 128.
        val scale = min(
            BISENET_STATIC_MODEL_SIZE.toFloat() / max(1, normalizedContentRect.width()).toFloat(),
            BISENET_STATIC_MODEL_SIZE.toFloat() / max(1, normalizedContentRect.height()).toFloat(),
        )
        // toInt truncates, and maxOf keeps at least one pixel for extremely thin crops.
        val scaledWidth = maxOf(1, (normalizedContentRect.width() * scale).toInt())
        val scaledHeight = maxOf(1, (normalizedContentRect.height() * scale).toInt())
        // Integer division centres the content; an odd leftover places the extra pixel on the
        // right or bottom.
        val padLeft = (BISENET_STATIC_MODEL_SIZE - scaledWidth) / 2
        val padTop = (BISENET_STATIC_MODEL_SIZE - scaledHeight) / 2
        val letterboxed = Bitmap.createBitmap(
            BISENET_STATIC_MODEL_SIZE,
            BISENET_STATIC_MODEL_SIZE,
            Bitmap.Config.ARGB_8888,
        )
        val canvas = Canvas(letterboxed)
        // Padding outside the content stays black, and this is the value the model sees there.
        canvas.drawColor(Color.BLACK)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
        val destRect = RectF(
            padLeft.toFloat(),
            padTop.toFloat(),
            (padLeft + scaledWidth).toFloat(),
            (padTop + scaledHeight).toFloat(),
        )
        // Draws only the crop, scaled into the centred destination; the filter flag smooths the
        // resampling.
        canvas.drawBitmap(bitmap, normalizedContentRect, destRect, paint)

        // The layout is interleaved RGB with index (y * 512 + x) * 3 + channel.
        val input = FloatArray(BISENET_STATIC_MODEL_SIZE * BISENET_STATIC_MODEL_SIZE * 3)
        // One row buffer is reused for every row instead of reading all 512*512 pixels at once.
        val pixels = IntArray(BISENET_STATIC_MODEL_SIZE)
        for (y in 0 until BISENET_STATIC_MODEL_SIZE) {
            letterboxed.getPixels(pixels, 0, BISENET_STATIC_MODEL_SIZE, 0, y, BISENET_STATIC_MODEL_SIZE, 1)
            for (x in 0 until BISENET_STATIC_MODEL_SIZE) {
                val pixel = pixels[x]
                val base = (y * BISENET_STATIC_MODEL_SIZE + x) * 3
                // Each channel is scaled to 0..1, then its mean is subtracted and the result is
                // divided by its standard deviation; red 255 gives (1 - 0.485) / 0.229 ≈ 2.249,
                // and red 0 gives ≈ -2.118.
                input[base] = ((Color.red(pixel) / 255f) - 0.485f) / 0.229f
                input[base + 1] = ((Color.green(pixel) / 255f) - 0.456f) / 0.224f
                input[base + 2] = ((Color.blue(pixel) / 255f) - 0.406f) / 0.225f
            }
        }
        // The canvas bitmap is freed here because only the float input is used from this point on.
        letterboxed.recycle()

        // Keeps the most recent failure so the final IOException can carry it as its cause.
        var lastError: Throwable? = null
        // Each backend yields exactly one attempt, so a GPU failure does not fall back to CPU in
        // this call.
        val requestedDelegates = when (faceParseBackend) {
            FaceParseBackend.GPU -> {
                val cacheDir = File(context.applicationContext.filesDir, "face_parse_gpu")
                // When the cache directory cannot be created, the GPU attempt still runs, only
                // without a cache directory.
                val gpuCacheDir = try {
                    if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                        Logger.warn(TAG, "face parse GPU cache dir create failed: ${cacheDir.absolutePath}")
                        null
                    } else {
                        cacheDir
                    }
                } catch (e: SecurityException) {
                    Logger.log(Log.WARN, TAG, "face parse GPU cache dir create failed: ${cacheDir.absolutePath}", e)
                    null
                }
                // Model name, size and modification time go into the key, so replacing the model
                // file changes the key; name "m v.tflite", length 10 and mtime 5 give
                // "face_parse_m_v.tflite_10_5".
                val gpuModelCacheKey = INVALID_FILENAME_CHARS.replace(
                    "face_parse_${modelFile.name}_${modelFile.length()}_${modelFile.lastModified()}",
                    "_",
                )
                listOf(RuntimeAttempt("GPU", LiteRtAccelerator.GPU, gpuCacheDir = gpuCacheDir, gpuModelCacheKey = gpuModelCacheKey))
            }
            // The CPU attempt has no cache directory and passes an empty key.
            FaceParseBackend.CPU -> listOf(RuntimeAttempt("CPU", LiteRtAccelerator.CPU, gpuModelCacheKey = ""))
        }

        // forEachIndexed and onSuccess are inline, so the return inside onSuccess leaves parseFace
        // directly and skips any remaining attempts.
        requestedDelegates.forEachIndexed { attemptIndex, attempt ->
            val logits = FloatArray(19 * BISENET_STATIC_MODEL_SIZE * BISENET_STATIC_MODEL_SIZE)
            val startedAt = SystemClock.elapsedRealtime()
            // The debug suffix is added only for attempts that have a cache directory, and is
            // empty otherwise.
            val gpuCacheDebug = attempt.gpuCacheDir?.let {
                ", gpu_cache_dir=${it.absolutePath}, gpu_cache_key=${attempt.gpuModelCacheKey}"
            } ?: ""
            val attemptResult = runCatching {
                LiteRtNativeInference.infer(
                    modelFile = modelFile,
                    inputFloats = input,
                    outputFloats = logits,
                    accelerator = attempt.accelerator,
                    // Int.MIN_VALUE means no thread count is configured.
                    cpuThreadNum = InferenceThreadSettings.getLiteRtCpuThreadNum().let { configured ->
                        if (configured != Int.MIN_VALUE) {
                            // Configured values below 1, such as 0 or -3, are raised to 1.
                            configured.coerceAtLeast(1)
                        } else {
                            // With no configured value, one thread per available processor is
                            // used.
                            Runtime.getRuntime().availableProcessors().coerceAtLeast(1)
                        }
                    },
                    gpuCacheDir = attempt.gpuCacheDir,
                    gpuModelCacheKey = attempt.gpuModelCacheKey,
                    cancellationSignal = cancellationSignal,
                )
            }
            // Elapsed time covers the whole infer call, including calls that fail, so failure logs
            // also report duration.
            val elapsed = SystemClock.elapsedRealtime() - startedAt

            attemptResult.onSuccess { result ->
                Logger.info(
                    TAG,
                    "face parse LiteRT done: requested=${attempt.name}, delegate=${result.delegateName}, elapsed=${elapsed}ms, stages=${result.stageDurationsMs.joinToString()}, model=${modelFile.absolutePath}$gpuCacheDebug",
                )
                // The geometry lets callers invert the forward mapping modelX = padX + (srcX -
                // crop.left) * scale, and the same for y.
                return ModelOutput(
                    logits = logits,
                    meta = LetterboxMeta(
                        crop = Rect(normalizedContentRect),
                        scale = scale,
                        padX = padLeft,
                        padY = padTop,
                        contentWidth = scaledWidth,
                        contentHeight = scaledHeight,
                    ),
                    requestedDelegateName = attempt.name,
                    delegateName = result.delegateName,
                    elapsedMs = elapsed,
                    stageDurationsMs = result.stageDurationsMs.copyOf(),
                )
            }.onFailure { error ->
                Logger.log(
                    Log.WARN,
                    TAG,
                    "face parse LiteRT failed: requested=${attempt.name}, elapsed=${elapsed}ms, hasNext=${attemptIndex < requestedDelegates.lastIndex}$gpuCacheDebug",
                    error,
                )
                // Cancellation is rethrown at once, so it is not wrapped in the generic
                // IOException and no further attempt runs.
                if (error is RelightCancelledException) {
                    throw error
                }
                lastError = error
            }
        }

        // Reached only when every requested attempt failed.
        throw IOException("Face Parse LiteRT failed on all delegates", lastError)
    }

}
