/*
 * Turns one photo into a JSON description of its primary face and its lighting. analyzePhotoDir
 * either reuses face_parse.json or resolves an input image and calls analyzeImageFile.
 * analyzeImageFile decodes and optionally mirrors the image, then detectFacesWithFallback runs ML
 * Kit followed by the landmarker on a crop. parseFaceMask projects the parsing model's classes
 * back onto the image, and buildAnalysisJson measures luma over that mask for quadrant contrast,
 * light direction, orientation and a chin-to-top axis. Landmarker inference always runs on the GPU
 * handler's thread, and the cached runtime passes between callers through acquireLandmarker and
 * releaseLandmarker.
 */
package app.relight

import ai.ellalin.lumaq.diagnostics.TaggedRunnable
import ai.ellalin.lumaq.diagnostics.ImageImportTask
import ai.ellalin.lumaq.relight.RelightCancellationSignal
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.graphics.Rect
import android.os.SystemClock
import android.util.Log
import app.camera.CallbackTask
import app.filter.PolaroidRecordStore
import app.imaging.ImageUtils
import app.imaging.RelightSupport
import app.lumaq.support.LumaUtils
import app.prefs.SharedPrefsCache
import app.util.Logger
import app.util.ThreadPools
import androidx.compose.runtime.g_2
import androidx.compose.runtime.tooling.DispatchSupplier
import com.google.android.gms.tasks.Tasks
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.face.FaceLandmark
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * On-device face analysis: ML Kit face detection refined by MediaPipe Face Landmarker,
 * a 19-class face parsing model for the primary face, and linear-light brightness
 * statistics built on top of the parsing mask.
 */
object LocalFaceParseAnalyzer {
    /**
     * Log tag for most messages here; the cache-writing steps in analyzePhotoDir log under
     * FaceParseCache instead.
     */
    private const val TAG = "LocalFaceParseAnalyzer"
    /**
     * Asset path handed to BaseOptions in createLandmarker; each delegate attempt loads the same
     * model file.
     */
    private const val FACE_LANDMARKER_MODEL_PATH = "models/face_landmarker/face_landmarker.task"
    /**
     * Side length of the parsing model's square output. projectMask clamps model coordinates to
     * 0..511 and indexes logits as INPUT_SIZE rows of INPUT_SIZE columns.
     */
    private const val INPUT_SIZE = 512
    /**
     * Logit channels per model pixel. It equals the 19 entries of classNames, so every argmax
     * class in projectMask has a name and a slot in classCounts.
     */
    private const val NUM_CLASSES = 19
    /**
     * projectMask needs at least this many pixels in a mask. Below 150 skin pixels it tries the
     * face-feature mask, and below 150 pixels there it switches to the ellipse.
     */
    private const val MIN_SKIN_PIXELS = 150
    /**
     * Only written into the result and no-face JSON as face_score_threshold.
     */
    private const val MIN_FACE_SCORE = 0.5
    /**
     * Caps each quadrant list and the whole-mask list in buildAnalysisJson. They share one stride
     * of ceil(activePixels / 5000).
     */
    private const val MAX_STAGE_SAMPLES = 5_000
    /**
     * Sample cap for the whole image and for the area outside the face box in sampleLumaStats.
     */
    private const val MAX_BACKGROUND_SAMPLES = 160_000
    /**
     * Sample cap for the face-box region in sampleLumaStats.
     */
    private const val MAX_FACE_STAT_SAMPLES = 30_000

    /**
     * Created on first use. Only toLinearRec709 reads it, and only when an image is split into
     * several row bands; the value is cast to ExecutorService there.
     */
    private val executorLazy = lazy(DispatchSupplier<ExecutorService>(18))
    /** Numbers the face parse worker threads (see DiagnosticThreadFactory). */
    @JvmField
    val threadCounter = AtomicInteger(1)
    /**
     * Runtime handed out by acquireLandmarker. Taking it clears this field and cachedOwner.
     * releaseLandmarker closes it only when the given owner matches or no owner is given.
     */
    internal var cachedLandmarker: FaceLandmarkerRuntime? = null
    /**
     * Tag compared by releaseLandmarker. A call naming a different owner leaves the cached runtime
     * open.
     */
    internal var cachedOwner: String? = null

    // sRGB transfer curve decoded to linear light, one entry per 8-bit channel value.
    val srgbToLinearLut = FloatArray(256) { index ->
        val value = (index / 255.0f).coerceIn(0.0f, 1.0f)
        // Values up to 0.04045 use the linear segment. For example, index 10 gives 10/255 =
        // 0.0392, and 0.0392 / 12.92 ≈ 0.0030. Index 255 reaches exactly 1.0 through the power
        // branch.
        if (value <= 0.04045f) {
            value / 12.92f
        } else {
            ((value + 0.055f) / 1.055f).pow(2.4f)
        }
    }

    /**
     * Class ids index classNames. Skin (1) alone forms the primary mask in projectMask. It is also
     * the base region in estimateOrientation when it has at least 80 pixels.
     */
    private val skinClasses = setOf(1)
    /**
     * Skin plus brows, eyes, ears, nose, mouth and lips. Eyeglasses (6), earrings (9), neck,
     * cloth, hair and hat are left out. projectMask uses this set as the fallback mask when skin
     * is too sparse.
     */
    private val faceFeatureClasses = setOf(1, 2, 3, 4, 5, 7, 8, 10, 11, 12, 13)
    private val noseClasses = setOf(10)
    private val mouthClasses = setOf(11, 12, 13)
    /**
     * This group includes eyeglasses (6), and earClasses includes earrings (9), so those pixels
     * move the feature centroids that estimateOrientation compares.
     */
    private val eyeBrowClasses = setOf(2, 3, 4, 5, 6)
    private val earClasses = setOf(7, 8, 9)

    /**
     * Indices into the dense landmark list. averageLandmarkPoint averages whichever of them exist
     * into one eye, nose or mouth-corner point per group.
     */
    private val leftEyeIndices = intArrayOf(33, 133, 159, 145, 160, 144, 158, 153)
    private val rightEyeIndices = intArrayOf(263, 362, 386, 374, 385, 380, 387, 373)
    private val noseIndices = intArrayOf(1, 2, 4, 5, 6, 197)
    private val mouthLeftIndices = intArrayOf(61, 146, 91, 181, 84)
    private val mouthRightIndices = intArrayOf(291, 375, 321, 405, 314)
    /**
     * The forehead and chin groups are read back from DetectedFace.landmarks by findEndpointPair.
     * They only resolve for faces that keep the full landmark list.
     */
    private val foreheadIndices = intArrayOf(10, 151, 109, 338, 67, 297)
    private val chinIndices = intArrayOf(152, 175, 199, 200, 18)

    /**
     * Order matches the model's class ids. For example, index 17 is hair, which is why the axis
     * step in buildAnalysisJson reads classCounts[17].
     */
    private val classNames = arrayOf(
        "background", "skin", "l_brow", "r_brow", "l_eye", "r_eye", "eye_g",
        "l_ear", "r_ear", "ear_r", "nose", "mouth", "u_lip", "l_lip",
        "neck", "neck_l", "cloth", "hair", "hat"
    )

    /**
     * Collects luma samples from the pixels that includePixel accepts and returns their stats.
     * requestedCount should equal the number of accepted pixels; it decides between a full read
     * and a sparse grid and becomes the reported population.
     */
    private fun sampleLumaStats(
        luma: FloatArray,
        width: Int,
        height: Int,
        requestedCount: Int,
        maxSamples: Int,
        includePixel: (Int, Int) -> Boolean,
    ): Stats {
        // A negative count is treated as zero, and zero returns empty Stats without touching the
        // array.
        val totalCount = requestedCount.coerceAtLeast(0)
        // At least one sample is always allowed, so a zero cap cannot cause a division by zero in
        // the ratio below.
        val sampleLimit = max(1, maxSamples)
        if (totalCount == 0) {
            return Stats()
        }
        // Small regions are read completely. The population is then the number actually collected,
        // not requestedCount.
        if (totalCount <= sampleLimit) {
            val values = ArrayList<Float>(totalCount)
            for (y in 0 until height) {
                val base = y * width
                for (x in 0 until width) {
                    if (includePixel(x, y)) {
                        values.add(luma[base + x])
                    }
                }
            }
            return computeLumaStats(values, values.size)
        }

        // A square grid with stride ceil(sqrt(ratio)) keeps roughly sampleLimit points or fewer.
        // For example, 1024x1536 = 1,572,864 pixels against 160,000 gives ratio 9.83, step 4 and
        // offset 2, so about 256 x 384 = 98,304 samples.
        val ratio = totalCount.toDouble() / sampleLimit
        val step = max(1, ceil(sqrt(ratio)).toInt())
        // Starting half a stride in places each sample near the middle of its step x step cell
        // rather than on its corner.
        val offset = step / 2
        val values = ArrayList<Float>(sampleLimit)
        var y = offset
        while (y < height) {
            val base = y * width
            var x = offset
            while (x < width) {
                if (includePixel(x, y)) {
                    values.add(luma[base + x])
                }
                x += step
            }
            y += step
        }
        // A region thinner than the stride can fall between grid points entirely. In that case
        // every ceil(ratio)-th accepted pixel in scan order is taken, and the population is the
        // true accepted count.
        if (values.isEmpty()) {
            val every = max(1, ceil(ratio).toInt())
            val fallbackValues = ArrayList<Float>(sampleLimit)
            var index = 0
            for (yy in 0 until height) {
                val base = yy * width
                for (x in 0 until width) {
                    if (includePixel(x, yy)) {
                        if (index % every == 0) {
                            fallbackValues.add(luma[base + x])
                        }
                        index++
                    }
                }
            }
            return computeLumaStats(fallbackValues, count = index)
        }
        // Grid samples are reported against requestedCount, so samples can be far smaller than
        // population.
        return computeLumaStats(values, totalCount)
    }

    /**
     * Decodes the image so its shorter side is at most 1024, optionally mirrors it left-right,
     * detects faces, parses the first face and returns the analysis JSON. When detection finds
     * nothing it returns the no-face JSON instead. Cancellation is checked before detection,
     * parsing and statistics, so a cancelled run stops at the next of those points.
     */
    fun analyzeImageFile(
        context: Context,
        imageFile: File,
        lrMirror: Boolean,
        cancellationSignal: RelightCancellationSignal,
    ): JSONObject {
        val totalStart = SystemClock.elapsedRealtime()
        val decodeStart = SystemClock.elapsedRealtime()
        val decoded: Bitmap
        if (imageFile.extension.equals("exr", ignoreCase = true)) {
            val size = ImageUtils.readExrSize(imageFile)
            val sourceWidth = size.width
            val sourceHeight = size.height
            val maxEdge = max(1, 1024)
            val minSide = min(sourceWidth, sourceHeight)
            var sampleSize = 1
            // Power-of-two downsampling on the shorter side. A 4000x3000 source goes 3000 → 1500 →
            // 750, stopping at sampleSize 4.
            while ((minSide + sampleSize - 1) / sampleSize > maxEdge) {
                sampleSize *= 2
            }
            // The EXR path passes the larger downsampled edge as the size argument. For 4000x3000
            // with sampleSize 4 that is 1000.
            decoded = ImageUtils.decodeExrBitmap(
                imageFile,
                max((sourceWidth + sampleSize - 1) / sampleSize, (sourceHeight + sampleSize - 1) / sampleSize)
            )
        } else {
            // A bounds-only decode fills outWidth and outHeight without allocating pixels. Zero or
            // negative sizes mean the file could not be read as an image.
            val bounds = BitmapFactory.Options()
            bounds.inJustDecodeBounds = true
            BitmapFactory.decodeFile(imageFile.absolutePath, bounds)
            val outWidth = bounds.outWidth
            val outHeight = bounds.outHeight
            if (outWidth <= 0 || outHeight <= 0) {
                throw IllegalStateException("Failed to read image bounds: ${imageFile.absolutePath}")
            }
            val maxEdge = max(1, 1024)
            val minSide = min(outWidth, outHeight)
            var sampleSize = 1
            while ((minSide + sampleSize - 1) / sampleSize > maxEdge) {
                sampleSize *= 2
            }
            val options = BitmapFactory.Options()
            options.inPreferredConfig = Bitmap.Config.ARGB_8888
            options.inSampleSize = sampleSize
            val raw = BitmapFactory.decodeFile(imageFile.absolutePath, options)
                ?: throw IllegalStateException("Failed to decode image: ${imageFile.absolutePath}")
            // EXIF rotation may return a new bitmap. The unrotated one is recycled only in that
            // case, so the bitmap kept in decoded stays valid.
            decoded = ImageUtils.applyExifOrientation(raw, imageFile)
            if (decoded !== raw) {
                raw.recycle()
            }
        }
        val decodeElapsed = SystemClock.elapsedRealtime() - decodeStart
        // Mirroring follows the same ownership rule. After this point only input is live, and the
        // finally block recycles it whether analysis returns or throws.
        val input = support.PipelineUtils.mirrorBitmap(decoded, lrMirror)
        if (input !== decoded) {
            decoded.recycle()
        }
        try {
            cancellationSignal.throwIfCancelled("face_parse_detect")
            val detectStart = SystemClock.elapsedRealtime()
            val detection = detectFacesWithFallback(context, input)
            val detectElapsed = SystemClock.elapsedRealtime() - detectStart
            val faces = detection.faces
            // The first face is the primary one. It is the ROI landmarker face when that step
            // found one, otherwise the top ML Kit group, otherwise the largest full-image
            // landmarker face.
            val face = faces.firstOrNull()
                ?: run {
                    val noFaceStart = SystemClock.elapsedRealtime()
                    val json = noFaceJson(input.width, input.height, detection)
                    val noFaceElapsed = SystemClock.elapsedRealtime() - noFaceStart
                    val totalElapsed = SystemClock.elapsedRealtime() - totalStart
                    Logger.info(TAG, "face parse perf analyze: success=false, total=${totalElapsed}ms, decode=${decodeElapsed}ms, detect=${detectElapsed}ms, no_face_json=${noFaceElapsed}ms, input=${input.width}x${input.height}, lrMirror=$lrMirror, source=${imageFile.name}")
                    return json
                }
            cancellationSignal.throwIfCancelled("face_parse_model")
            val modelStart = SystemClock.elapsedRealtime()
            // Parsing failures do not throw out of here; parseFaceMask returns an ellipse mask
            // with the error recorded instead.
            val parsed = parseFaceMask(context, input, face, cancellationSignal)
            val modelElapsed = SystemClock.elapsedRealtime() - modelStart
            cancellationSignal.throwIfCancelled("face_parse_stats")
            val buildStart = SystemClock.elapsedRealtime()
            // All statistics use the same bitmap as detection, possibly mirrored, so every
            // coordinate in the JSON refers to it.
            val json = buildAnalysisJson(input, face, faces, parsed, detection)
            val buildElapsed = SystemClock.elapsedRealtime() - buildStart
            val totalElapsed = SystemClock.elapsedRealtime() - totalStart
            Logger.info(TAG, "face parse perf analyze: success=true, total=${totalElapsed}ms, decode=${decodeElapsed}ms, detect=${detectElapsed}ms, model=${modelElapsed}ms, build=${buildElapsed}ms, faces=${faces.size}, input=${input.width}x${input.height}, lrMirror=$lrMirror, source=${imageFile.name}")
            return json
        } finally {
            input.recycle()
        }
    }

    /**
     * Posts a TaggedRunnable carrying reason to the GPU handler, the same looper that runs
     * landmarker inference, and returns without waiting for it.
     */
    fun reportReason(reason: String) {
        ThreadPools.getGpuHandler().post(TaggedRunnable(reason, 24))
    }

    /**
     * Returns the face parse for a photo directory. It reuses face_parse.json when
     * RelightPhotoFiles can read it; otherwise it analyses the image and writes a new cache file.
     * Both paths try to store face parse version 4 on the photo record.
     */
    @JvmStatic
    fun analyzePhotoDir(
        context: Context,
        photoDir: File,
        cancellationSignal: RelightCancellationSignal,
    ): JSONObject {
        val startElapsed = SystemClock.elapsedRealtime()
        val photoDbStore = PolaroidRecordStore(context)
        val photoRecord = photoDbStore.getRecordSnapshot(photoDir.name)
        // A record with lrMirror == 1 is treated as mirrored. A missing record counts as not
        // mirrored.
        val photoLrMirror = photoRecord?.lrMirror == 1

        // This runs before the cache check, so the relight input is resolved even when the cached
        // parse is returned.
        val inputFile = RelightInputCache.getOrCreateInput(photoDir, cancellationSignal)

        val cacheReadStart = SystemClock.elapsedRealtime()
        // On a hit the cached JSON is returned as read. The stale-template deletion and the new
        // write below are skipped.
        RelightPhotoFiles.readFaceParseJson(photoDir)?.let { cached ->
            val cacheReadElapsed = SystemClock.elapsedRealtime() - cacheReadStart
            persistFaceParseVersion(photoDbStore, photoRecord?.rowId, photoDir.name)
            Logger.info(TAG, "reuse cached local face parse: ${File(photoDir, "face_parse.json").absolutePath}")
            val elapsed = SystemClock.elapsedRealtime() - startElapsed
            Logger.info(TAG, "face parse perf resolve: cache_hit=true, total=${elapsed}ms, cache_read=${cacheReadElapsed}ms, photoDir=${photoDir.absolutePath}")
            return cached
        }
        val cacheReadElapsed = SystemClock.elapsedRealtime() - cacheReadStart

        // Any existing auto_relight_template.json is removed before a new parse is produced. A
        // failed delete only throws if the file still exists afterwards, so a file removed by
        // someone else in between is not an error.
        val staleTemplateFile = File(photoDir, "auto_relight_template.json")
        if (staleTemplateFile.exists()) {
            if (!staleTemplateFile.delete() && staleTemplateFile.exists()) {
                throw IOException("Failed to delete stale auto relight template: ${staleTemplateFile.absolutePath}")
            }
            Logger.info(TAG, "deleted stale auto relight template before face parse: file=${staleTemplateFile.absolutePath}")
        }

        val sourceResolveStart = SystemClock.elapsedRealtime()
        // The cached relight input is preferred. The original image is the fallback, and having
        // neither is an error.
        val analysisSource = inputFile ?: (
            findOriginalImage(photoDir)
                ?: throw IllegalStateException("No orig.jpg, orig.png, or orig.exr in ${photoDir.absolutePath}")
            )
        val sourceResolveElapsed = SystemClock.elapsedRealtime() - sourceResolveStart
        val analyzeStart = SystemClock.elapsedRealtime()
        // Mirroring is requested only when analysing the original image. A cached input is
        // analysed as it is, even for mirrored records.
        val faceParse = analyzeImageFile(
            context,
            analysisSource,
            lrMirror = photoLrMirror && inputFile == null,
            cancellationSignal = cancellationSignal
        )
        val analyzeElapsed = SystemClock.elapsedRealtime() - analyzeStart
        val cacheWriteStart = SystemClock.elapsedRealtime()
        val saveStart = SystemClock.elapsedRealtime()
        val ensureDirStart = SystemClock.elapsedRealtime()
        // The directory is created if it vanished while the analysis ran. If creation fails,
        // nothing is written and no version is stored.
        if (!photoDir.exists() && !photoDir.mkdirs()) {
            throw IllegalStateException("Failed to create photo dir: ${photoDir.absolutePath}")
        }
        val ensureDirElapsed = SystemClock.elapsedRealtime() - ensureDirStart
        val cacheFile = File(photoDir, "face_parse.json")
        val jsonWrapStart = SystemClock.elapsedRealtime()
        // The result is wrapped with type, version 4, source and a timestamp. faceParse is copied
        // through a string round-trip, so the stored tree is separate from the object returned to
        // the caller.
        val root = JSONObject()
            .put("type", "ellalin-face-direction")
            .put("version", 4)
            .put("source", "native_face_parse_litert")
            .put("updated_at", System.currentTimeMillis())
            .put("face_parse", JSONObject(faceParse.toString()))
        val payload = root.toString()
        val jsonWrapElapsed = SystemClock.elapsedRealtime() - jsonWrapStart
        val atomicWriteStart = SystemClock.elapsedRealtime()
        val mkdirStart = SystemClock.elapsedRealtime()
        val parent = cacheFile.parentFile
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            SystemClock.elapsedRealtime()
            throw IllegalStateException("Failed to create directory: ${parent.absolutePath}")
        }
        val mkdirElapsed = if (parent != null && parent.exists()) {
            SystemClock.elapsedRealtime() - mkdirStart
        } else {
            0L
        }
        // The payload goes to face_parse.json.tmp first and is then renamed. The target name
        // therefore only ever receives a fully written file.
        val temp = File(cacheFile.parentFile, "${cacheFile.name}.tmp")
        val writeStart = SystemClock.elapsedRealtime()
        temp.writeText(payload)
        val writeElapsed = SystemClock.elapsedRealtime() - writeStart
        val deleteStart = SystemClock.elapsedRealtime()
        // The old file is deleted before the rename. If either the delete or the rename fails, the
        // temp file is removed and the call throws.
        if (cacheFile.exists() && !cacheFile.delete()) {
            temp.delete()
            throw IllegalStateException("Failed to replace ${cacheFile.absolutePath}")
        }
        val deleteElapsed = SystemClock.elapsedRealtime() - deleteStart
        val renameStart = SystemClock.elapsedRealtime()
        if (!temp.renameTo(cacheFile)) {
            temp.delete()
            throw IllegalStateException("Failed to move ${temp.absolutePath} to ${cacheFile.absolutePath}")
        }
        val renameElapsed = SystemClock.elapsedRealtime() - renameStart
        val atomicElapsed = SystemClock.elapsedRealtime() - mkdirStart
        Logger.info("FaceParseCache", "face parse perf cache_write_atomic: total=${atomicElapsed}ms, mkdir=${mkdirElapsed}ms, write_text=${writeElapsed}ms, delete_old=${deleteElapsed}ms, rename=${renameElapsed}ms, bytes=${payload.length}, file=${cacheFile.absolutePath}")
        val atomicWriteElapsed = SystemClock.elapsedRealtime() - atomicWriteStart
        Logger.info("FaceParseCache", "saved face parse cache: ${cacheFile.absolutePath}, success=${faceParse.optBoolean("success", false)}")
        val saveElapsed = SystemClock.elapsedRealtime() - saveStart
        Logger.info("FaceParseCache", "face parse perf cache_write: total=${saveElapsed}ms, ensure_dir=${ensureDirElapsed}ms, json_wrap=${jsonWrapElapsed}ms, atomic_write=${atomicWriteElapsed}ms, bytes=${payload.length}, file=${cacheFile.absolutePath}")
        // This runs only after the cache file is in place, so a failed write leaves the record's
        // stored version unchanged.
        persistFaceParseVersion(photoDbStore, photoRecord?.rowId, photoDir.name)
        val cacheWriteElapsed = SystemClock.elapsedRealtime() - cacheWriteStart
        val totalElapsed = SystemClock.elapsedRealtime() - startElapsed
        Logger.info(TAG, "face parse perf resolve: cache_hit=false, total=${totalElapsed}ms, cache_read=${cacheReadElapsed}ms, source_resolve=${sourceResolveElapsed}ms, analyze=${analyzeElapsed}ms, cache_write=${cacheWriteElapsed}ms, success=${faceParse.optBoolean("success", false)}, source=${analysisSource.name}, photoDir=${photoDir.absolutePath}")
        // The unwrapped analysis is returned to the caller, while the file holds the wrapped root.
        return faceParse
    }

    /**
     * Sets face_parse_ver to 4 on the photo_records row whose _id is parsed from the directory
     * name. dbId only decides whether to try; the row itself is found through recordId.
     */
    private fun persistFaceParseVersion(store: PolaroidRecordStore, dbId: Long?, recordId: String) {
        if (dbId == null) return
        // Writes are serialised on the store object, so concurrent callers using the same store
        // instance do not interleave their updates.
        val updated = synchronized(store) {
            val recordDbId = PolaroidRecordStore.parseRecordId(recordId)
            var changed = false
            if (recordDbId != null) {
                val values = ContentValues()
                values.put("face_parse_ver", 4.coerceAtLeast(0))
                val database = store.dbHelper.writableDatabase
                // An update touching no row, like an unparsable record id, leaves changed false
                // and leads to the warning below.
                if (database.update("photo_records", values, "_id=?", arrayOf(recordDbId.toString())) > 0) {
                    changed = true
                }
            }
            changed
        }
        if (!updated) {
            Logger.warn(TAG, "failed to persist face parse version: dbId=$dbId")
        }
    }

    /**
     * Runs ML Kit in accurate mode with all landmarks and a 5% minimum face size. A new detector
     * is created for each call and closed in the finally block.
     */
    private fun detectFaces(bitmap: Bitmap): MlKitFaceDetectionResult {
        val start = SystemClock.elapsedRealtime()
        val options = FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
            .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
            .setMinFaceSize(0.05f)
            .build()
        val detector: FaceDetector = FaceDetection.getClient(options)
        // Tasks.await blocks the calling thread until ML Kit finishes. A failure becomes an empty
        // face list with the message in the stats instead of an exception.
        return try {
            val image = InputImage.fromBitmap(bitmap, 0)
            // Every record from toFaceRecord has score 0.82, so the stable descending sort keeps
            // ML Kit's own order. Faces whose clamped box is empty are dropped by mapNotNull.
            val faces = Tasks.await(detector.process(image))
                .mapNotNull { face -> toFaceRecord(face, bitmap.width, bitmap.height) }
                .sortedByDescending { it.score }
            val elapsed = SystemClock.elapsedRealtime() - start
            Logger.info(TAG, "ML Kit Face Detection: faces=${faces.size}, input=${bitmap.width}x${bitmap.height}, elapsed=${elapsed}ms")
            MlKitFaceDetectionResult(
                faces,
                FaceDetectionStats(
                    inputWidth = bitmap.width,
                    inputHeight = bitmap.height,
                    faceCount = faces.size,
                    elapsedMs = elapsed,
                    error = null,
                )
            )
        } catch (error: Exception) {
            val elapsed = SystemClock.elapsedRealtime() - start
            Logger.log(Log.WARN, TAG, "ML Kit Face Detection failed: input=${bitmap.width}x${bitmap.height}", error)
            MlKitFaceDetectionResult(
                emptyList(),
                FaceDetectionStats(
                    inputWidth = bitmap.width,
                    inputHeight = bitmap.height,
                    faceCount = 0,
                    elapsedMs = elapsed,
                    error = error.message ?: error.javaClass.simpleName,
                )
            )
        } finally {
            // The detector is closed on both success and failure paths, since a new one is built
            // for each call.
            detector.close()
        }
    }

    /**
     * Merges ML Kit detections that describe the same face and picks one representative for each
     * group. It returns the representatives by score and the union box of the first group, which
     * becomes the crop source for the ROI landmarker pass.
     */
    private fun dedupeMlKitFaces(faces: List<DetectedFace>): MlKitDedupeResult {
        if (faces.isEmpty()) return MlKitDedupeResult(emptyList(), null, 0)
        if (faces.size == 1) {
            val face = faces.first()
            // A single face needs no grouping. Its box is returned as a separate Rect rather than
            // the face's own instance.
            return MlKitDedupeResult(faces, Rect(face.bbox), 1)
        }

        // Union-find over detections that describe the same face.
        val parent = IntArray(faces.size) { it }
        // Path halving: each step points a node at its grandparent, which shortens later lookups.
        fun find(index: Int): Int {
            var current = index
            while (parent[current] != current) {
                parent[current] = parent[parent[current]]
                current = parent[current]
            }
            return current
        }
        fun union(left: Int, right: Int) {
            val leftRoot = find(left)
            val rightRoot = find(right)
            if (leftRoot != rightRoot) parent[rightRoot] = leftRoot
        }

        for (leftIndex in faces.indices) {
            for (rightIndex in leftIndex + 1 until faces.size) {
                val leftFace = faces[leftIndex]
                val rightFace = faces[rightIndex]
                val leftBbox = leftFace.bbox
                val rightBbox = rightFace.bbox
                val leftAreaValue = rectArea(leftBbox)
                val rightAreaValue = rectArea(rightBbox)
                // Degenerate boxes never merge with anything and stay in groups of their own.
                if (leftAreaValue <= 0.0 || rightAreaValue <= 0.0) continue

                val left = max(leftBbox.left, rightBbox.left)
                val top = max(leftBbox.top, rightBbox.top)
                val right = min(leftBbox.right, rightBbox.right)
                val bottom = min(leftBbox.bottom, rightBbox.bottom)
                val intersectionArea = max(0, bottom - top).toDouble() * max(0, right - left)
                if (intersectionArea <= 0.0) continue

                // Example: 100x100 boxes at (0,0) and (10,10) overlap by 90x90 = 8100. IoU is 8100
                // / (20000 - 8100) ≈ 0.68, which passes the box test.
                val iou = intersectionArea / max(1e-6, leftAreaValue + rightAreaValue - intersectionArea)
                // Containment catches a small box inside a larger one. A 60x60 box fully inside a
                // 120x120 box has IoU 0.25 but containment 1.0. It is accepted when the centres
                // are within 35% of the smaller diagonal, about 29.7 px here.
                val containment = intersectionArea / max(1e-6, min(leftAreaValue, rightAreaValue))
                val centerDx = rectCenterX(leftBbox) - rectCenterX(rightBbox)
                val centerDy = rectCenterY(leftBbox) - rectCenterY(rightBbox)
                val centerDistance = sqrt(centerDy * centerDy + centerDx * centerDx)
                val leftWidth = leftBbox.width().coerceAtLeast(0).toDouble()
                val leftHeight = leftBbox.height().coerceAtLeast(0).toDouble()
                val rightWidth = rightBbox.width().coerceAtLeast(0).toDouble()
                val rightHeight = rightBbox.height().coerceAtLeast(0).toDouble()
                val diagonalLimit = min(
                    sqrt(leftHeight * leftHeight + leftWidth * leftWidth),
                    sqrt(rightHeight * rightHeight + rightWidth * rightWidth),
                ) * 0.35
                val sameFaceByBox =
                    iou >= 0.50 || (containment >= 0.80 && centerDistance <= diagonalLimit)
                if (sameFaceByBox) {
                    val smallerWidth = max(1, min(leftBbox.width(), rightBbox.width()))
                    // In the 100 px example, the two nose points must also be within 20 px of each
                    // other for the pair to merge.
                    val noseDistance = pointDistance(leftFace.nose, rightFace.nose)
                    // Overlapping boxes are merged only when their nose points also line up.
                    if (noseDistance <= smallerWidth.toFloat() * 0.2) {
                        union(leftIndex, rightIndex)
                    }
                }
            }
        }

        // LinkedHashMap keeps the groups in the order of their first member in the input list.
        val grouped = LinkedHashMap<Int, ArrayList<DetectedFace>>()
        faces.forEachIndexed { index, face ->
            grouped.getOrPut(find(index)) { ArrayList() }.add(face)
        }
        val clusters = grouped.values.map { cluster ->
            val unionBox = Rect(cluster.first().bbox)
            cluster.drop(1).forEach { unionBox.union(it.bbox) }
            // In a merged group, the member whose centre is nearest the group's mean centre wins.
            // Distance is measured in average diagonals, and ties go to the larger box.
            val representative = if (cluster.size <= 1) {
                cluster.first()
            } else {
                val centroidX = cluster.sumOf { rectCenterX(it.bbox) } / cluster.size.toDouble()
                val centroidY = cluster.sumOf { rectCenterY(it.bbox) } / cluster.size.toDouble()
                val avgWidth = cluster.sumOf { max(1, it.bbox.width()).toDouble() } / cluster.size.toDouble()
                val avgHeight = cluster.sumOf { max(1, it.bbox.height()).toDouble() } / cluster.size.toDouble()
                val avgDiagonal = sqrt(avgHeight * avgHeight + avgWidth * avgWidth).coerceAtLeast(1.0)
                cluster.minWithOrNull(
                    compareBy<DetectedFace> {
                        val dx = rectCenterX(it.bbox) - centroidX
                        val dy = rectCenterY(it.bbox) - centroidY
                        sqrt(dy * dy + dx * dx) / avgDiagonal
                    }.thenByDescending { sqrt(max(1.0, rectArea(it.bbox))) }
                ) ?: cluster.first()
            }
            MlKitFaceCluster(
                representative = representative,
                unionBbox = unionBox,
                memberCount = cluster.size,
            )
        }.sortedByDescending { it.representative.score }
        // Clusters are sorted by representative score. With equal ML Kit scores, the first-seen
        // group therefore supplies the crop, and its union box covers all its merged detections.
        val primaryCrop = clusters.firstOrNull()?.unionBbox
        return MlKitDedupeResult(
            faces = clusters.map { it.representative },
            primaryCropBbox = primaryCrop,
            clusterCount = clusters.size,
        )
    }

    /**
     * Chooses the final face list. ML Kit dedupe comes first, then the landmarker runs on a crop
     * around the primary group, or on the full image when ML Kit finds nothing. Every return
     * attaches a fallback JSON naming the branch that produced the faces.
     */
    private fun detectFacesWithFallback(context: Context, bitmap: Bitmap): FaceDetectionResult {
        val detection = detectFaces(bitmap)
        val rawFaces = detection.faces
        val deduped = dedupeMlKitFaces(rawFaces)
        val faces = deduped.faces
        val primaryCrop = deduped.primaryCropBbox
        // Dedupe details are logged only when grouping actually merged something.
        if (faces.size != rawFaces.size) {
            val primaryFace = faces.firstOrNull()?.bbox?.let { rectString(it) } ?: ""
            val primaryRoi = primaryCrop?.let { rectString(it) } ?: ""
            Logger.info(TAG, "ML Kit Face Detection dedupe: raw_faces=${rawFaces.size}, deduped_faces=${faces.size}, clusters=${deduped.clusterCount}, primary_face=$primaryFace, primary_roi_source=$primaryRoi")
        }
        val mlkitStats = detection.stats
        // With no ML Kit faces, the whole image goes to the landmarker, and its stats become the
        // result's stats.
        if (faces.isEmpty()) {
            Logger.info(TAG, "Face Detection strategy: mlkit_raw_faces=${rawFaces.size}, mlkit_faces=0, fallback=mediapipe_full, input=${bitmap.width}x${bitmap.height}, elapsed=${mlkitStats.elapsedMs}ms, error=${mlkitStats.error ?: ""}")
            val full = detectFacesWithFallbackInner(context, bitmap)
            return full.copy(
                fallback = detectionFallbackJson(
                    if (full.faces.isEmpty()) "no_face" else "mediapipe_full_success_after_mlkit_empty",
                    full.stats,
                    mlkitStats,
                    null,
                    null
                )
            )
        }
        // The union box of the first group is preferred over a single box, so the crop spans every
        // merged detection.
        val roiBox = primaryCrop ?: faces.first().bbox
        val width = bitmap.width
        val height = bitmap.height
        val boxWidth = roiBox.width().coerceAtLeast(1)
        val boxHeight = roiBox.height().coerceAtLeast(1)
        // The crop is wide and tall around the face box. For a 200x200 box at (400,300), it is
        // left 150, right 850, top 110 and bottom 830, clamped to the image.
        val padX = boxWidth * 1.25f
        val boxHeightF = boxHeight.toFloat()
        val cropLeft = (roiBox.left - padX).toInt().coerceIn(0, width - 1)
        val cropTop = (roiBox.top - 0.95f * boxHeightF).toInt().coerceIn(0, height - 1)
        val cropRight = (roiBox.right + padX).toInt().coerceIn(cropLeft + 1, width)
        val cropBottom = (boxHeightF * 1.65f + roiBox.bottom).toInt().coerceIn(cropTop + 1, height)
        val crop = Rect(cropLeft, cropTop, cropRight, cropBottom)
        // createBitmap can return the source itself when the crop spans the whole image. That case
        // is copied, so recycling the crop below never recycles the caller's bitmap.
        var cropBitmap = Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height())
        if (cropBitmap === bitmap) {
            cropBitmap = cropBitmap.copy(cropBitmap.config ?: Bitmap.Config.ARGB_8888, false)
        }
        val roiResult = try {
            val cropResult = detectFacesWithFallbackInner(context, cropBitmap)
            // Landmarker coordinates are relative to the crop and are shifted back by the crop
            // origin.
            cropResult.copy(faces = cropResult.faces.map { offsetFace(it, crop.left.toFloat(), crop.top.toFloat()) })
        } catch (error: Throwable) {
            // On failure the crop is recycled before rethrowing. The success path recycles it
            // right after the run.
            if (cropBitmap !== bitmap && !cropBitmap.isRecycled) {
                cropBitmap.recycle()
            }
            throw error
        }
        val roiStats = roiResult.stats
        val roiFaces = roiResult.faces
        if (cropBitmap !== bitmap && !cropBitmap.isRecycled) {
            cropBitmap.recycle()
        }
        if (roiFaces.isNotEmpty()) {
            // Only the first ROI face replaces the top ML Kit face. The remaining ML Kit
            // representatives keep their order behind it.
            val merged = listOf(roiFaces.first()) + faces.drop(1)
            Logger.info(TAG, "Face Detection strategy: mlkit_raw_faces=${rawFaces.size}, mlkit_faces=${faces.size}, roi_mediapipe_faces=${roiFaces.size}, merged_faces=${merged.size}, primary=mediapipe_roi, crop=${rectString(crop)}")
            val fallback = detectionFallbackJson("mediapipe_roi_primary_with_mlkit_others", null, mlkitStats, crop, roiStats)
            return FaceDetectionResult(merged, roiStats, fallback)
        }
        Logger.info(TAG, "Face Detection strategy: mlkit_raw_faces=${rawFaces.size}, mlkit_faces=${faces.size}, roi_mediapipe_faces=0, primary=mlkit, crop=${rectString(crop)}")
        val fallback = detectionFallbackJson("mlkit_fallback_after_mediapipe_roi_empty", null, mlkitStats, crop, roiStats)
        // When the ROI run finds nothing, the ML Kit faces are used, but the stats still describe
        // the ROI landmarker run.
        return FaceDetectionResult(faces, roiStats, fallback)
    }

    /**
     * Runs the landmarker with the GPU delegate. If that attempt has no result, it runs once more
     * with the CPU delegate, passing the GPU error as the fallback reason. When both fail it
     * returns no faces and stats labelled unavailable that carry both errors; failures reported
     * inside an attempt are not thrown.
     */
    private fun detectFacesWithFallbackInner(context: Context, bitmap: Bitmap): FaceDetectionResult {
        val totalStart = SystemClock.elapsedRealtime()
        val gpuAttempt = runLandmarkerOnMainThread(
            totalStart,
            context,
            bitmap,
            Delegate.GPU,
            "GPU",
            fallbackReason = null
        )
        gpuAttempt.result?.let { result ->
            logLandmarkerStats(result.stats)
            return result
        }

        val gpuError = gpuAttempt.error ?: "Unknown GPU Face Landmarker error"
        Logger.log(Log.WARN, TAG, "MediaPipe Face Landmarker GPU failed, fallback to CPU: $gpuError", gpuAttempt.exception)

        val cpuAttempt = runLandmarkerOnMainThread(
            totalStart,
            context,
            bitmap,
            Delegate.CPU,
            "CPU",
            fallbackReason = gpuError
        )
        cpuAttempt.result?.let { result ->
            logLandmarkerStats(result.stats)
            return result
        }

        // A CPU attempt without its own message reuses the GPU error text.
        val cpuError = cpuAttempt.error ?: gpuError
        cpuAttempt.exception?.let { error ->
            Logger.log(Log.WARN, TAG, "MediaPipe Face Landmarker CPU fallback failed: $cpuError", error)
        }
        // Zero timings and counts, with delegate unavailable, mark that no landmarker produced
        // output.
        val stats = FaceLandmarkerStats(
            "unavailable",
            bitmap.width,
            bitmap.height,
            0L,
            0L,
            0L,
            0L,
            SystemClock.elapsedRealtime() - totalStart,
            0,
            0,
            false,
            null,
            gpuError,
            cpuError,
        )
        logLandmarkerStats(stats)
        return FaceDetectionResult(emptyList(), stats, null)
    }

    /**
     * Runs a FaceLandmarkDetection task on the GPU handler's looper thread and blocks until it
     * finishes. It returns the task's FaceLandmarkerAttempt or rethrows what the task threw.
     */
    private fun runLandmarkerOnMainThread(
        totalStartElapsed: Long,
        context: Context,
        bitmap: Bitmap,
        delegate: Delegate,
        delegateName: String,
        fallbackReason: String?,
    ): FaceLandmarkerAttempt {
        val task = FaceLandmarkDetection(
            totalStartElapsed,
            context,
            bitmap,
            delegate,
            delegateName,
            fallbackReason
        )
        val handler = ThreadPools.getGpuHandler()
        // When already on that thread, waiting on the latch would block the looper that has to run
        // the posted task, so the task is invoked inline.
        if (Thread.currentThread() == handler.looper.thread) {
            return task.invoke()
        }
        val resultRef = AtomicReference<FaceLandmarkerAttempt>()
        val errorRef = AtomicReference<Throwable?>()
        val latch = CountDownLatch(1)
        // The posted task receives the result and error references and the latch that this thread
        // waits on.
        handler.post(ImageImportTask(7, resultRef, task, errorRef, latch))
        try {
            latch.await()
        } catch (error: InterruptedException) {
            // The interrupt flag is restored before rethrowing, so callers can still observe the
            // interruption.
            Thread.currentThread().interrupt()
            throw error
        }

        // An error captured on the handler thread takes precedence over any stored result.
        errorRef.get()?.let { throw it }
        return resultRef.get()
    }

    /**
     * Hands a landmarker runtime to the caller. It returns the cached one when its delegate name
     * matches; otherwise it creates a new one after closing the mismatched cached runtime. Taking
     * the cached runtime clears the cache, so this object keeps no reference to what it returns.
     * The reuse path reports 0 ms of fresh init and passes the cached init time separately.
     */
    internal fun acquireLandmarker(
        context: Context,
        delegate: Delegate,
        delegateName: String,
    ): AcquiredFaceLandmarkerRuntime {
        val cached = cachedLandmarker
        if (cached != null && cached.delegateName == delegateName) {
            cachedLandmarker = null
            cachedOwner = null
            return AcquiredFaceLandmarkerRuntime(cached, 0L, true, cached.initElapsedMs)
        }

        if (cached != null) {
            // A null owner makes releaseLandmarker close the cached runtime regardless of
            // cachedOwner.
            releaseLandmarker("delegate_changed", null)
        }

        val fresh = createLandmarker(context, delegate, delegateName)
        return AcquiredFaceLandmarkerRuntime(fresh, fresh.initElapsedMs, false, null)
    }

    /**
     * Builds an IMAGE-mode landmarker from the bundled model. It detects up to four faces, with
     * all confidence thresholds at 0.5 and no blendshapes. The application context is passed
     * rather than the caller's, and the returned runtime records how long creation took.
     */
    internal fun createLandmarker(
        context: Context,
        delegate: Delegate,
        delegateName: String,
    ): FaceLandmarkerRuntime {
        val initStart = SystemClock.elapsedRealtime()
        val task = BaseOptions.builder()
            .setDelegate(delegate)
            .setModelAssetPath(FACE_LANDMARKER_MODEL_PATH)
            .build()
        val options = FaceLandmarker.FaceLandmarkerOptions.builder()
            .setBaseOptions(task)
            .setRunningMode(RunningMode.IMAGE)
            .setNumFaces(4)
            .setMinFaceDetectionConfidence(0.5f)
            .setMinFacePresenceConfidence(0.5f)
            .setMinTrackingConfidence(0.5f)
            .setOutputFaceBlendshapes(false)
            .build()
        val feature = FaceLandmarker.createFromOptions(context.applicationContext, options)
        val initElapsedMs = SystemClock.elapsedRealtime() - initStart
        return FaceLandmarkerRuntime(feature, delegateName, initElapsedMs)
    }

    /**
     * Closes and forgets the cached runtime. An empty cache returns at once. A non-null owner must
     * equal cachedOwner, otherwise nothing changes.
     */
    internal fun releaseLandmarker(reason: String, owner: String?) {
        val runtime = cachedLandmarker ?: return
        if (owner != null && cachedOwner != owner) {
            return
        }
        cachedLandmarker = null
        val previousOwner = cachedOwner
        cachedOwner = null
        closeLandmarker(runtime, reason)
        Logger.info(TAG, "MediaPipe Face Landmarker released: reason=$reason, owner=$previousOwner")
    }

    /**
     * Close failures are logged rather than thrown, so release and delegate switches continue
     * after a failed close.
     */
    internal fun closeLandmarker(runtime: FaceLandmarkerRuntime?, reason: String) {
        if (runtime == null) return
        runCatching { runtime.faceLandmarker.close() }
            .onFailure { error ->
                Logger.log(Log.WARN, TAG, "MediaPipe Face Landmarker close failed: reason=$reason", error)
            }
    }

    /**
     * requested=GPU is fixed text because every detection sequence starts with the GPU delegate.
     * The delegate field shows what actually ran, or unavailable.
     */
    private fun logLandmarkerStats(stats: FaceLandmarkerStats) {
        Logger.info(
            TAG,
            "MediaPipe Face Landmarker: " +
                    "requested=GPU, " +
                    "delegate=${stats.delegateName}, " +
                    "faces=${stats.faceCount}, " +
                    "input=${stats.inputWidth}x${stats.inputHeight}, " +
                    "prewarmed=${stats.prewarmed}, " +
                    "init=${stats.initElapsedMs}ms, " +
                    "cached_init=${stats.cachedInitElapsedMs ?: 0L}ms, " +
                    "prepare=${stats.imagePrepareElapsedMs}ms, " +
                    "inference=${stats.inferenceElapsedMs}ms, " +
                    "postprocess=${stats.postprocessElapsedMs}ms, " +
                    "total=${stats.totalElapsedMs}ms"
        )
    }

    /**
     * Converts one ML Kit face into a DetectedFace in image pixels, or returns null when the
     * clamped box is empty. Missing landmarks are filled from fixed fractions of the box, eye and
     * mouth pairs are ordered by x, and the score is fixed at 0.82.
     */
    private fun toFaceRecord(face: Face, width: Int, height: Int): DetectedFace? {
        val box = face.boundingBox
        // The clamps leave at least one pixel of width and height inside the image. The takeIf
        // check then rejects anything still degenerate.
        val boxLeft = box.left.coerceIn(0, width - 1)
        val boxTop = box.top.coerceIn(0, height - 1)
        val bbox = Rect(
            boxLeft,
            boxTop,
            box.right.coerceIn(boxLeft + 1, width),
            box.bottom.coerceIn(boxTop + 1, height)
        ).takeIf { it.right > it.left && it.bottom > it.top } ?: return null

        val left = bbox.left.toFloat()
        val top = bbox.top.toFloat()
        val bboxWidth = bbox.width().toFloat().coerceAtLeast(1.0f)
        val bboxHeight = bbox.height().toFloat().coerceAtLeast(1.0f)
        // For a 200x200 box at (100,100), the default left eye is (168,184), the nose (200,216)
        // and the left mouth corner (180,252).
        var leftEye = PointF(left + bboxWidth * 0.34f, top + bboxHeight * 0.42f)
        var rightEye = PointF(left + bboxWidth * 0.66f, top + bboxHeight * 0.42f)
        var nose = PointF(left + bboxWidth * 0.50f, top + bboxHeight * 0.58f)
        var mouthLeft = PointF(left + bboxWidth * 0.40f, top + bboxHeight * 0.76f)
        var mouthRight = PointF(left + bboxWidth * 0.60f, top + bboxHeight * 0.76f)
        mlkitLandmarkPoint(face, FaceLandmark.LEFT_EYE, width, height)?.let { leftEye = it }
        mlkitLandmarkPoint(face, FaceLandmark.RIGHT_EYE, width, height)?.let { rightEye = it }
        mlkitLandmarkPoint(face, FaceLandmark.NOSE_BASE, width, height)?.let { nose = it }
        mlkitLandmarkPoint(face, FaceLandmark.MOUTH_LEFT, width, height)?.let { mouthLeft = it }
        mlkitLandmarkPoint(face, FaceLandmark.MOUTH_RIGHT, width, height)?.let { mouthRight = it }
        // Order the pairs by image x so that "left" is always the smaller x.
        val eyes = if (leftEye.x <= rightEye.x) leftEye to rightEye else rightEye to leftEye
        val mouth = if (mouthLeft.x <= mouthRight.x) mouthLeft to mouthRight else mouthRight to mouthLeft

        // Eye distance is at least 1 px, so later divisions by it stay finite even when both eyes
        // coincide.
        val eyeDistance = pointDistance(eyes.first, eyes.second).coerceAtLeast(1f)
        val mid = PointF((eyes.first.x + eyes.second.x) / 2f, (eyes.first.y + eyes.second.y) / 2f)
        // Only these five points are stored as landmarks. Lookups by larger mesh index, such as
        // findEndpointPair, find nothing for ML Kit faces.
        val landmarks = listOf(eyes.first, eyes.second, nose, mouth.first, mouth.second).map { toPoint2d(it) }
        // ML Kit head angles are clamped to ±60° yaw, ±45° pitch and ±90° roll, the same ranges
        // facesFromLandmarkerResult uses.
        return DetectedFace(
            bbox,
            0.82,
            "mlkit_face_detection",
            "mlkit_face_detection_sparse",
            mid,
            eyeDistance,
            face.headEulerAngleY.toDouble().coerceIn(-60.0, 60.0),
            face.headEulerAngleX.toDouble().coerceIn(-45.0, 45.0),
            face.headEulerAngleZ.toDouble().coerceIn(-90.0, 90.0),
            eyes.first,
            eyes.second,
            nose,
            mouth.first,
            mouth.second,
            landmarks,
        )
    }

    /**
     * Returns the ML Kit landmark position clamped into the image, or null when the face lacks
     * that landmark or its position.
     */
    private fun mlkitLandmarkPoint(
        face: Face,
        type: Int,
        width: Int,
        height: Int,
    ): PointF? {
        val landmark = face.getLandmark(type) ?: return null
        val position = landmark.position ?: return null
        return PointF(
            position.x.coerceIn(0f, (width - 1).toFloat()),
            position.y.coerceIn(0f, (height - 1).toFloat())
        )
    }

    private fun pointDistance(a: PointF, b: PointF): Float {
        val dx = a.x - b.x
        val dy = a.y - b.y
        return sqrt((dy * dy + dx * dx).toDouble()).toFloat()
    }

    /**
     * Runs the parsing model on a padded crop around the face and projects its classes onto the
     * whole image. If the model or projection throws any exception, it returns an ellipse mask
     * with no class map, zero class counts and the error text. Without a class map,
     * estimateOrientation falls back to the landmark orientation.
     */
    private fun parseFaceMask(
        context: Context,
        bitmap: Bitmap,
        face: DetectedFace,
        cancellationSignal: RelightCancellationSignal,
    ): ParsedMask {
        val totalStart = SystemClock.elapsedRealtime()
        val cropStart = SystemClock.elapsedRealtime()
        val box = face.bbox
        val imageWidth = bitmap.width
        val imageHeight = bitmap.height
        val boxWidth = max(1, box.width())
        val boxHeight = max(1, box.height())
        // A 200x200 box at (400,300) gives a crop of (360,264)-(640,532). That is 20% of the width
        // on each side, 18% of the height above and 16% below.
        val padX = boxWidth * 0.20f
        val padY = boxHeight.toFloat()
        val crop = Rect(
            (box.left - padX).toInt().coerceIn(0, imageWidth - 1),
            (box.top - padY * 0.18f).toInt().coerceIn(0, imageHeight - 1),
            (box.right + padX).toInt().coerceIn(1, imageWidth),
            (box.bottom + padY * 0.16f).toInt().coerceIn(1, imageHeight)
        )
        val cropElapsed = SystemClock.elapsedRealtime() - cropStart
        return try {
            val device = selectBestDevice()
            val faceParseStart = SystemClock.elapsedRealtime()
            val output = FaceParser.parseFace(context, bitmap, crop, cancellationSignal, device)
            val faceParseElapsed = SystemClock.elapsedRealtime() - faceParseStart
            val maskStart = SystemClock.elapsedRealtime()
            // projectMask gets the face box, not the crop, because its ellipse fallback is built
            // from the face box.
            val parsed = projectMask(bitmap.width, bitmap.height, box, output)
            val maskElapsed = SystemClock.elapsedRealtime() - maskStart
            val totalElapsed = SystemClock.elapsedRealtime() - totalStart
            Logger.info(TAG, "face parse perf model: fallback=false, total=${totalElapsed}ms, expand_crop=${cropElapsed}ms, requested_device=${device.name}, requested_delegate=${output.requestedDelegateName}, delegate=${output.delegateName}, litert=${faceParseElapsed}ms, mask_project=${maskElapsed}ms, crop=${rectString(crop)}, active=${parsed.activeLabel}:${parsed.activePixels}, skin=${parsed.skinPixels}, face=${parsed.facePixels}")
            parsed
        } catch (error: Exception) {
            Logger.log(Log.WARN, TAG, "Face Parse LiteRT failed, fallback to ellipse mask.", error)
            val fallbackStart = SystemClock.elapsedRealtime()
            val mask = ellipseMask(bitmap.width, bitmap.height, box)
            val active = mask.count { it }
            // activeIndices comes from the ellipse, so axisEndpoint can still use the index path.
            // All class counts are zero, so hair is never added to the top endpoint.
            val fallback = ParsedMask(
                mask = mask,
                activeLabel = "ellipse_fallback",
                activePixels = active,
                skinPixels = 0,
                facePixels = 0,
                classCounts = IntArray(classNames.size),
                classMap = null,
                classCentroids = arrayOfNulls(classNames.size),
                activeIndices = trueIndices(mask, active),
                crop = crop,
                error = error.message ?: error.javaClass.simpleName,
                delegateName = "none",
                requestedDelegateName = "none",
                inferenceElapsedMs = 0L,
                stageDurationsMs = LongArray(0),
            )
            val fallbackElapsed = SystemClock.elapsedRealtime() - fallbackStart
            Logger.info(
                TAG,
                "face parse perf model: fallback=true, total=${SystemClock.elapsedRealtime() - totalStart}ms, expand_crop=${cropElapsed}ms, fallback_mask=${fallbackElapsed}ms, crop=${rectString(crop)}, error=${error.javaClass.simpleName}"
            )
            fallback
        }
    }

    /**
     * Gives each image pixel inside the model crop the argmax class of its model pixel. From those
     * classes it builds the skin and face-feature masks, class counts, centroids and a full class
     * map. Pixels outside the crop stay class 0 and outside both masks. The active mask is skin,
     * else face features, else an ellipse, switching whenever the current mask has fewer than 150
     * pixels.
     */
    private fun projectMask(width: Int, height: Int, faceBox: Rect, output: ModelOutput): ParsedMask {
        val totalStart = SystemClock.elapsedRealtime()
        val pixelCount = width * height
        val skinMask = BooleanArray(pixelCount)
        val faceMask = BooleanArray(pixelCount)
        val classMap = ByteArray(pixelCount)
        val classCount = classNames.size
        val classCounts = IntArray(classCount)
        val sumX = DoubleArray(classNames.size)
        val sumY = DoubleArray(classNames.size)
        // The index buffers start at 4096 entries and double when full. Only the first
        // skinIndexCount and faceIndexCount entries are valid, which is why copyOf trims them
        // later.
        var skinIndices = IntArray(4096)
        var faceIndices = IntArray(4096)
        val meta = output.meta
        val crop = meta.crop
        val scale = meta.scale
        val logits = output.logits
        val classMapStart = SystemClock.elapsedRealtime()
        var skinPixels = 0
        var skinIndexCount = 0
        var faceIndexCount = 0
        var facePixels = 0
        for (y in crop.top until crop.bottom) {
            // Maps the pixel centre into model space. With scale 1.8 and padY 10, the first crop
            // row lands at 0.5 × 1.8 + 10 = 10.9, which is model row 10. The clamp keeps edge
            // rounding inside 0..511.
            val modelY = ((y - crop.top + 0.5f) * scale + meta.padY).toInt().coerceIn(0, INPUT_SIZE - 1)
            for (x in crop.left until crop.right) {
                val modelX = ((x - crop.left + 0.5f) * scale + meta.padX).toInt().coerceIn(0, INPUT_SIZE - 1)
                // Logits are laid out as [y][x][class].
                val base = (modelY * INPUT_SIZE + modelX) * NUM_CLASSES
                var best = logits[base]
                var bestClass = 0
                for (classIndex in 1 until NUM_CLASSES) {
                    val value = logits[base + classIndex]
                    // Strict greater-than means ties keep the lower class id, so equal logits
                    // resolve toward background.
                    if (value > best) {
                        bestClass = classIndex
                        best = value
                    }
                }
                if (bestClass >= 0 && bestClass < classCount) {
                    classCounts[bestClass]++
                    sumX[bestClass] += x.toDouble()
                    sumY[bestClass] += y.toDouble()
                }
                val index = y * width + x
                // Every pixel inside the crop gets its class here, so regionStats can rebuild any
                // class set from this map.
                classMap[index] = bestClass.toByte()
                if (skinClasses.contains(bestClass)) {
                    skinMask[index] = true
                    skinPixels++
                    if (skinIndexCount >= skinIndices.size) {
                        skinIndices = skinIndices.copyOf(skinIndices.size * 2)
                    }
                    skinIndices[skinIndexCount] = index
                    skinIndexCount++
                }
                if (faceFeatureClasses.contains(bestClass)) {
                    faceMask[index] = true
                    facePixels++
                    if (faceIndexCount >= faceIndices.size) {
                        faceIndices = faceIndices.copyOf(faceIndices.size * 2)
                    }
                    faceIndices[faceIndexCount] = index
                    faceIndexCount++
                }
            }
        }
        val classMapElapsed = SystemClock.elapsedRealtime() - classMapStart
        // Centroids are in image pixels. A class with no pixels gets null and is skipped by
        // regionStats.
        val centroids = arrayOfNulls<MaskCentroid>(classNames.size)
        for (classIndex in 0 until classNames.size) {
            val count = classCounts[classIndex]
            centroids[classIndex] = if (count > 0) {
                MaskCentroid(sumX[classIndex] / count, sumY[classIndex] / count, count)
            } else {
                null
            }
        }
        // With 120 skin pixels and 900 face-feature pixels, the face mask is selected. With only
        // 40 face pixels, the ellipse would be used instead.
        val useSkin = skinPixels >= MIN_SKIN_PIXELS
        var activeMask = if (useSkin) skinMask else faceMask
        var activePixels = if (useSkin) skinPixels else facePixels
        var activeLabel = if (useSkin) "skin" else "face"
        var activeIndices = if (useSkin) skinIndices.copyOf(skinIndexCount) else faceIndices.copyOf(faceIndexCount)
        val fallbackElapsed: Long
        if (activePixels < MIN_SKIN_PIXELS) {
            val fallbackStart = SystemClock.elapsedRealtime()
            // Only the active mask switches to the ellipse. Class counts, centroids and the class
            // map still come from the model, so orientation and hair checks keep using them.
            activeMask = ellipseMask(width, height, faceBox)
            activePixels = activeMask.count { it }
            activeIndices = trueIndices(activeMask, activePixels)
            fallbackElapsed = SystemClock.elapsedRealtime() - fallbackStart
            activeLabel = "ellipse_fallback"
        } else {
            fallbackElapsed = 0L
        }
        val totalElapsed = SystemClock.elapsedRealtime() - totalStart
        Logger.info(TAG, "face parse perf mask_project: total=${totalElapsed}ms, class_map=${classMapElapsed}ms, count=0ms, fallback=${fallbackElapsed}ms, crop=${rectString(crop)}, image=${width}x$height, active=$activeLabel:$activePixels")
        return ParsedMask(
            mask = activeMask,
            activeLabel = activeLabel,
            activePixels = activePixels,
            skinPixels = skinPixels,
            facePixels = facePixels,
            classCounts = classCounts,
            classMap = classMap,
            classCentroids = centroids,
            activeIndices = activeIndices,
            crop = Rect(crop),
            error = null,
            delegateName = output.delegateName,
            requestedDelegateName = output.requestedDelegateName,
            inferenceElapsedMs = output.elapsedMs,
            stageDurationsMs = output.stageDurationsMs.copyOf(),
        )
    }

    /**
     * Reads the relight preference face_parse_model_infer_device. Only GPU, ignoring case and
     * surrounding spaces, selects the GPU backend; any other value, including an empty one,
     * selects CPU.
     */
    private fun selectBestDevice(): FaceParseBackend {
        val configured = SharedPrefsCache.getString(
            "relight",
            "face_parse_model_infer_device",
            ""
        ).trim().uppercase(Locale.ROOT)
        val normalized = if (configured == "GPU") "GPU" else "CPU"
        val device = if (normalized == "GPU") {
            FaceParseBackend.GPU
        } else {
            FaceParseBackend.CPU
        }
        Logger.info(TAG, "face parse model infer device: configured=$normalized, selected=${device.name}")
        return device
    }

    /**
     * Produces one float per pixel from the bitmap's ARGB pixels through the row worker;
     * buildAnalysisJson uses the result as linear luma. Images of at least 262,144 pixels (512 ×
     * 512) with more than one row are split into up to four row bands on the shared executor.
     * Smaller images run on the calling thread.
     */
    private fun toLinearRec709(some: Bitmap): FloatArray {
        val width = some.width
        val height = some.height
        val pixel = width * height
        val r = FloatArray(pixel)
        val pixels = IntArray(pixel)
        some.getPixels(pixels, 0, width, 0, 0, width, height)
        val worker = g_2(width, pixels, r)
        val workers = if (pixel >= 262_144 && height > 1) {
            min(Runtime.getRuntime().availableProcessors().coerceIn(1, 4), height).coerceAtLeast(1)
        } else {
            1
        }
        if (workers <= 1) {
            worker.invoke(0, height)
            return r
        }
        // Height 1536 with 4 workers gives 384 rows per band: 0-384, 384-768, 768-1152 and
        // 1152-1536.
        val rowsPerTask = ceil(height.toDouble() / workers).toInt().coerceAtLeast(1)
        val countDownLatch = CountDownLatch(workers)
        val errorRef = AtomicReference<Throwable?>()
        for (taskIndex in 0 until workers) {
            val s = taskIndex * rowsPerTask
            val s2 = min(height, s + rowsPerTask)
            (executorLazy.value as ExecutorService).execute(CallbackTask(s, s2, errorRef, worker, countDownLatch))
        }
        // Waits until the latch has counted down once per band. A failure stored by any band is
        // then rethrown here.
        countDownLatch.await()
        val error = errorRef.get()
        if (error != null) throw error
        return r
    }

    /**
     * Builds the success JSON from the parsed mask. It covers quadrant luma around the nose and
     * box centre, a light direction and fill suggestion, and luma for the whole image, the face
     * box and the background. Orientation, the face axis, the face list and parsing details are
     * added too. Luma is linear light in 0..1, and each section's timing is logged at the end.
     */
    private fun buildAnalysisJson(
        bitmap: Bitmap,
        face: DetectedFace,
        faces: List<DetectedFace>,
        parsed: ParsedMask,
        detection: FaceDetectionResult,
    ): JSONObject {
        val activeLabel = parsed.activeLabel
        val totalStart = SystemClock.elapsedRealtime()
        val lumaStart = SystemClock.elapsedRealtime()
        val luma = toLinearRec709(bitmap)
        val lumaElapsed = SystemClock.elapsedRealtime() - lumaStart

        val brightnessStart = SystemClock.elapsedRealtime()
        val width = bitmap.width
        val height = bitmap.height
        val mask = parsed.mask
        val activePixels = parsed.activePixels
        val scanStart = SystemClock.elapsedRealtime()
        // The quadrants split at the nose x and the box's vertical centre, so a turned face can
        // give unequal left and right areas.
        val splitX = face.nose.x.toInt().coerceIn(0, width - 1)
        val box = face.bbox
        val splitY = ((box.top + box.bottom) / 2.0f).toInt()
        // One stride serves the whole-mask list and all four quadrants, each with its own counter.
        // For example, 23,000 active pixels give step 5, so about 4,600 face samples.
        val step = max(1, ceil(activePixels.coerceAtLeast(0).toDouble() / MAX_STAGE_SAMPLES).toInt())
        val upperLeftValues = ArrayList<Float>(MAX_STAGE_SAMPLES)
        val upperRightValues = ArrayList<Float>(MAX_STAGE_SAMPLES)
        val lowerLeftValues = ArrayList<Float>(MAX_STAGE_SAMPLES)
        val lowerRightValues = ArrayList<Float>(MAX_STAGE_SAMPLES)
        val faceValues = ArrayList<Float>(MAX_STAGE_SAMPLES)
        val bboxLeft = box.left.coerceIn(0, width)
        val bboxTop = box.top.coerceIn(0, height)
        val bboxRight = box.right.coerceIn(bboxLeft, width)
        val bboxBottom = box.bottom.coerceIn(bboxTop, height)
        var faceCount = 0
        var upperLeftCount = 0
        var upperRightCount = 0
        var lowerLeftCount = 0
        var lowerRightCount = 0
        for (y in 0 until height) {
            val rowBase = y * width
            val upper = y < splitY
            for (x in 0 until width) {
                val index = rowBase + x
                val value = luma[index]
                // Only active-mask pixels count. With the ellipse fallback, those are all pixels
                // inside the ellipse.
                if (!mask[index]) continue
                if (faceCount % step == 0) {
                    faceValues.add(value)
                }
                faceCount++
                if (x < splitX && upper) {
                    if (upperLeftCount % step == 0) {
                        upperLeftValues.add(value)
                    }
                    upperLeftCount++
                } else if (x >= splitX && upper) {
                    if (upperRightCount % step == 0) {
                        upperRightValues.add(value)
                    }
                    upperRightCount++
                } else if (x < splitX) {
                    if (lowerLeftCount % step == 0) {
                        lowerLeftValues.add(value)
                    }
                    lowerLeftCount++
                } else {
                    if (lowerRightCount % step == 0) {
                        lowerRightValues.add(value)
                    }
                    lowerRightCount++
                }
            }
        }
        val scanElapsed = SystemClock.elapsedRealtime() - scanStart

        val regionalStart = SystemClock.elapsedRealtime()
        // An empty quadrant keeps its population but has a zero median. stopsBetween then returns
        // 0 for any comparison that involves it.
        val upperLeft = if (upperLeftValues.isEmpty()) Stats(population = upperLeftCount) else computeLumaStats(upperLeftValues, upperLeftCount)
        val upperRight = if (upperRightValues.isEmpty()) Stats(population = upperRightCount) else computeLumaStats(upperRightValues, upperRightCount)
        val lowerLeft = if (lowerLeftValues.isEmpty()) Stats(population = lowerLeftCount) else computeLumaStats(lowerLeftValues, lowerLeftCount)
        val lowerRight = if (lowerRightValues.isEmpty()) Stats(population = lowerRightCount) else computeLumaStats(lowerRightValues, lowerRightCount)
        // Each side's median is the plain average of its two quadrant medians, whatever the
        // quadrants' pixel counts.
        val leftMedian = (upperLeft.median + lowerLeft.median) / 2.0
        val rightMedian = (upperRight.median + lowerRight.median) / 2.0
        val topMedian = (upperLeft.median + upperRight.median) / 2.0
        val bottomMedian = (lowerLeft.median + lowerRight.median) / 2.0
        // This is a relative delta against the mean of both sides. Left 0.10 and right 0.20 give
        // (0.20 - 0.10) / 0.15 ≈ 0.667; a positive value means the image right is brighter.
        val horizontalDelta = (rightMedian - leftMedian) / max(1e-6, (rightMedian + leftMedian) / 2.0)
        val verticalDifference = topMedian - bottomMedian
        // A positive verticalDelta means the upper half is brighter.
        val verticalDelta = verticalDifference / max(1e-6, (topMedian + bottomMedian) / 2.0)
        val leftRightStops = stopsBetween(leftMedian, rightMedian)
        val topBottomStops = stopsBetween(topMedian, bottomMedian)
        // Under 0.2 stops on both axes counts as front light with 0.45 confidence. Otherwise
        // confidence is 0.42 + 0.38 × the larger stop difference, capped at 0.95. A diagonal needs
        // both axes at 0.25 stops or more; otherwise the stronger axis wins. Left 0.10, right 0.20
        // with equal top and bottom gives 1 stop, direction right and confidence 0.80.
        val direction: Pair<String, Double> = if (leftRightStops < 0.2 && topBottomStops < 0.2) {
            "front" to 0.45
        } else {
            val confidence = min(0.95, max(leftRightStops, topBottomStops) * 0.38 + 0.42)
            if (leftRightStops >= 0.25 && topBottomStops >= 0.25) {
                // A zero delta on either axis falls to the else branch, so such a diagonal case is
                // reported as left_bottom.
                when {
                    horizontalDelta > 0.0 && verticalDelta > 0.0 -> "right_top" to confidence
                    horizontalDelta > 0.0 && verticalDelta < 0.0 -> "right_bottom" to confidence
                    horizontalDelta < 0.0 && verticalDelta > 0.0 -> "left_top" to confidence
                    else -> "left_bottom" to confidence
                }
            } else if (leftRightStops >= topBottomStops) {
                (if (horizontalDelta > 0.0) "right" else "left") to confidence
            } else {
                (if (verticalDelta > 0.0) "top" else "bottom") to confidence
            }
        }
        val quadrants = JSONObject()
            .put("upper_left", upperLeft.toJson())
            .put("upper_right", upperRight.toJson())
            .put("lower_left", lowerLeft.toJson())
            .put("lower_right", lowerRight.toJson())
        val quadrantStats = listOf(
            "upper_left" to upperLeft,
            "upper_right" to upperRight,
            "lower_left" to lowerLeft,
            "lower_right" to lowerRight,
        )
        // minByOrNull and maxByOrNull keep the first of equal medians. A flat face therefore
        // reports upper_left as both darkest and brightest, with fill strength 0.
        val darkestQuadrant = quadrantStats.minByOrNull { it.second.median }?.first ?: "upper_left"
        val brightestQuadrant = quadrantStats.maxByOrNull { it.second.median }?.first ?: "upper_left"
        // Image directions are from the viewer. Left and right swap for the subject, while top and
        // bottom stay.
        val subjectDirection = when (direction.first) {
            "right_top" -> "subject_left_top"
            "left_bottom" -> "subject_right_bottom"
            "bottom" -> "bottom"
            "top" -> "top"
            "left" -> "subject_right"
            "right" -> "subject_left"
            "right_bottom" -> "subject_left_bottom"
            "left_top" -> "subject_right_top"
            "front_or_soft" -> "front_or_soft"
            "front" -> "front"
            else -> "unknown"
        }
        val quadrantByName = quadrantStats.toMap()
        // The same quadrants object is stored under both regions and quadrants. Fill strength is
        // 0.65 × the stops between the brightest and darkest quadrant, capped at 1.5; medians 0.4
        // and 0.1 give 2 stops and a strength of 1.3.
        val regional = JSONObject()
            .put("regions", quadrants)
            .put("quadrants", quadrants)
            .put(
                "axis_luma",
                JSONObject()
                    .put("left_median_luma", round6(leftMedian))
                    .put("right_median_luma", round6(rightMedian))
                    .put("top_median_luma", round6(topMedian))
                    .put("bottom_median_luma", round6(bottomMedian))
            )
            .put(
                "ratios",
                JSONObject()
                    .put(
                        "left_right",
                        lumaRatioJson(
                            if (rightMedian >= leftMedian) "image_right" else "image_left",
                            if (rightMedian >= leftMedian) "image_left" else "image_right",
                            "brightness_delta_left_minus_right",
                            leftMedian - rightMedian,
                            leftMedian,
                            rightMedian
                        )
                    )
                    .put(
                        "top_bottom",
                        lumaRatioJson(
                            if (topMedian >= bottomMedian) "image_top" else "image_bottom",
                            if (topMedian >= bottomMedian) "image_bottom" else "image_top",
                            "brightness_delta_top_minus_bottom",
                            verticalDifference,
                            topMedian,
                            bottomMedian
                        )
                    )
            )
            .put(
                "scores",
                JSONObject()
                    .put("horizontal_delta", round4(horizontalDelta))
                    .put("vertical_delta", round4(verticalDelta))
                    .put("left_right_stops", leftRightStops)
                    .put("top_bottom_stops", topBottomStops)
            )
            .put(
                "refined_light_direction",
                JSONObject()
                    .put("image_direction", direction.first)
                    .put("subject_direction", subjectDirection)
                    .put("confidence", direction.second)
            )
            .put(
                "suggested_fill",
                JSONObject()
                    .put("target_region", mapQuadrantName(darkestQuadrant))
                    .put("target_quadrant", darkestQuadrant)
                    .put("fill_direction", mapQuadrantName(darkestQuadrant))
                    .put("avoid_region", mapQuadrantName(brightestQuadrant))
                    .put("avoid_quadrant", brightestQuadrant)
                    .put(
                        "strength_stops",
                        min(
                            1.5,
                            max(
                                0.0,
                                stopsBetween(
                                    quadrantByName.getValue(brightestQuadrant).median,
                                    quadrantByName.getValue(darkestQuadrant).median
                                ) * 0.65
                            )
                        )
                    )
            )
        val regionalElapsed = SystemClock.elapsedRealtime() - regionalStart

        val faceStatsStart = SystemClock.elapsedRealtime()
        val faceStats = if (faceValues.isEmpty()) Stats(population = faceCount) else computeLumaStats(faceValues, faceCount)
        val faceStatsElapsed = SystemClock.elapsedRealtime() - faceStatsStart

        val globalStart = SystemClock.elapsedRealtime()
        val totalPixels = width * height
        // The whole image, the face box and the area outside the box are sampled separately. Each
        // requestedCount is that region's exact size, so each sampler chooses between a full read
        // and a grid correctly.
        val imageStats = sampleLumaStats(luma, width, height, totalPixels, MAX_BACKGROUND_SAMPLES) { _, _ -> true }
        // bboxPixels uses the box clamped to the image, matching the includePixel tests below.
        val bboxPixels = (bboxRight - bboxLeft) * (bboxBottom - bboxTop)
        val bboxStats = sampleLumaStats(luma, width, height, bboxPixels, MAX_FACE_STAT_SAMPLES) { x, y ->
            y in bboxTop until bboxBottom && x in bboxLeft until bboxRight
        }
        val backgroundStats = sampleLumaStats(luma, width, height, totalPixels - bboxPixels, MAX_BACKGROUND_SAMPLES) { x, y ->
            !(y in bboxTop until bboxBottom && x in bboxLeft until bboxRight)
        }
        // Face versus background compares the box median with the median outside the box. If
        // either median is 0, ratio and stops become 0.
        val faceBrightness = bboxStats.median
        val backgroundBrightness = backgroundStats.median
        val globalLighting = JSONObject()
            .put("brightness_space", "linear_rec709")
            .put("value_range", "0_1")
            .put("primary_metric", "median")
            .put("image", imageStats.toJson())
            .put("face_bbox", bboxStats.toJson())
            .put("background_no_mask", backgroundStats.toJson())
            .put(
                "face_vs_background_no_mask",
                JSONObject()
                    .put("label", "face_bbox_vs_non_face_bbox")
                    .put("metric", "median")
                    .put("brighter_region", if (faceBrightness >= backgroundBrightness) "face" else "background")
                    .put("darker_region", if (faceBrightness >= backgroundBrightness) "background" else "face")
                    .put("ratio", brightnessRatio(faceBrightness, backgroundBrightness))
                    .put("stops", stopsBetween(faceBrightness, backgroundBrightness))
                    .put("face_minus_background", round6(faceBrightness - backgroundBrightness))
            )
        val globalElapsed = SystemClock.elapsedRealtime() - globalStart
        val brightnessElapsed = SystemClock.elapsedRealtime() - brightnessStart

        val ratiosStart = SystemClock.elapsedRealtime()
        // These values are read back from the regional JSON, so face_light_ratio carries the
        // rounded values stored there. Missing keys default to zero or unknown.
        val quadrantJson = regional.optJSONObject("quadrants") ?: JSONObject()
        val axisLuma = regional.optJSONObject("axis_luma") ?: JSONObject()
        val leftRight = regional.optJSONObject("ratios")?.optJSONObject("left_right") ?: JSONObject()
        val topBottom = regional.optJSONObject("ratios")?.optJSONObject("top_bottom") ?: JSONObject()
        val leftLuma = axisLuma.optDouble("left_median_luma", 0.0)
        val rightLuma = axisLuma.optDouble("right_median_luma", 0.0)
        val topLuma = axisLuma.optDouble("top_median_luma", 0.0)
        val bottomLuma = axisLuma.optDouble("bottom_median_luma", 0.0)
        val leftMinusRight = leftLuma - rightLuma
        val topMinusBottom = topLuma - bottomLuma
        // key_fill_ratio and key_fill_stops repeat the left-right ratio, and brighter_side repeats
        // the left-right brighter side.
        val faceLightRatio = JSONObject()
            .put("brightness_space", "linear_rec709")
            .put("value_range", "0_1")
            .put("primary_metric", "median")
            .put(
                "quadrants",
                JSONObject()
                    .put("image_left_top", quadrantJson.optJSONObject("upper_left") ?: JSONObject())
                    .put("image_right_top", quadrantJson.optJSONObject("upper_right") ?: JSONObject())
                    .put("image_left_bottom", quadrantJson.optJSONObject("lower_left") ?: JSONObject())
                    .put("image_right_bottom", quadrantJson.optJSONObject("lower_right") ?: JSONObject())
            )
            .put("image_left_top_median_luma", quadrantJson.optJSONObject("upper_left")?.optDouble("median", 0.0) ?: 0.0)
            .put("image_right_top_median_luma", quadrantJson.optJSONObject("upper_right")?.optDouble("median", 0.0) ?: 0.0)
            .put("image_left_bottom_median_luma", quadrantJson.optJSONObject("lower_left")?.optDouble("median", 0.0) ?: 0.0)
            .put("image_right_bottom_median_luma", quadrantJson.optJSONObject("lower_right")?.optDouble("median", 0.0) ?: 0.0)
            .put("image_left_median_luma", leftLuma)
            .put("image_right_median_luma", rightLuma)
            .put("top_median_luma", topLuma)
            .put("bottom_median_luma", bottomLuma)
            .put("left_minus_right_median_luma", round6(leftMinusRight))
            .put("top_minus_bottom_median_luma", round6(topMinusBottom))
            .put("face_median_luma", faceStats.median)
            .put("face_p10_luma", faceStats.p10)
            .put("face_p90_luma", faceStats.p90)
            .put("left_right_ratio", leftRight.optDouble("ratio", 0.0))
            .put("left_right_stops", leftRight.optDouble("stops", 0.0))
            .put("left_right_brighter_side", leftRight.optString("brighter_side", "unknown"))
            .put("left_right_darker_side", leftRight.optString("darker_side", "unknown"))
            .put("left_right_brightness_delta", leftRight.optDouble("brightness_delta_left_minus_right", leftMinusRight))
            .put("top_bottom_ratio", topBottom.optDouble("ratio", 0.0))
            .put("top_bottom_stops", topBottom.optDouble("stops", 0.0))
            .put("top_bottom_brighter_side", topBottom.optString("brighter_side", "unknown"))
            .put("top_bottom_darker_side", topBottom.optString("darker_side", "unknown"))
            .put("top_bottom_brightness_delta", topBottom.optDouble("brightness_delta_top_minus_bottom", topMinusBottom))
            .put("brighter_side", leftRight.optString("brighter_side", "unknown"))
            .put("key_fill_ratio", leftRight.optDouble("ratio", 0.0))
            .put("key_fill_stops", leftRight.optDouble("stops", 0.0))
        // Copies the direction and scores from the regional block, measured from the viewer's
        // side.
        val refined = regional.optJSONObject("refined_light_direction") ?: JSONObject()
        val scores = regional.optJSONObject("scores") ?: JSONObject()
        val relativeLight = JSONObject()
            .put("image_direction", refined.optString("image_direction", "unknown"))
            .put("subject_direction", refined.optString("subject_direction", "unknown"))
            .put("confidence", refined.optDouble("confidence", 0.0))
            .put("reference", "viewer")
            .put("horizontal_delta", scores.optDouble("horizontal_delta", 0.0))
            .put("vertical_delta", scores.optDouble("vertical_delta", 0.0))
            .put("left_right_stops", scores.optDouble("left_right_stops", 0.0))
            .put("top_bottom_stops", scores.optDouble("top_bottom_stops", 0.0))
        val ratiosElapsed = SystemClock.elapsedRealtime() - ratiosStart

        val orientationStart = SystemClock.elapsedRealtime()
        val orientation = estimateOrientation(face, parsed, bitmap.width)
        // yaw_estimate_deg is a number in landmark-based results but JSONObject.NULL when
        // face_parse decides the orientation, so the cut below only applies to the former. Yaw 40°
        // with confidence 0.80 becomes 0.62, and the floor is 0.2.
        val yawEstimate = orientation.opt("yaw_estimate_deg")
        // Strongly turned heads make the relative light direction less reliable.
        if (yawEstimate is Number && abs(yawEstimate.toDouble()) > 35.0) {
            val reduced = relativeLight.optDouble("confidence", 0.0) - 0.18
            relativeLight.put("confidence", round3(max(0.2, reduced)))
        }
        val orientationElapsed = SystemClock.elapsedRealtime() - orientationStart

        val axisStart = SystemClock.elapsedRealtime()
        // Any exception while building the axis yields the box-based axis instead.
        val axis = runCatching {
            val axisWidth = bitmap.width
            val axisHeight = bitmap.height
            val axisBox = face.bbox
            val axisMask = parsed.mask
            val axisDirection = estimateFaceAxis(face)
            val directionSource = axisDirection.source
            // With at least 80 hair pixels (class 17), hair joins the top search. That search then
            // scans the whole image through the class map instead of using the active index list.
            val hairPixels = parsed.classCounts.getOrNull(17)
            val includeHair = hairPixels != null && hairPixels >= 80
            val topIndices = if (includeHair) null else parsed.activeIndices
            // The axis points up (dy < 0), so a larger projection y·dy + x·dx is higher in the
            // image. The far end is therefore the head top and the near end the chin.
            val topCandidate = axisEndpoint(axisWidth, axisHeight, axisMask, parsed.classMap, includeHair, axisDirection, true, topIndices)
            val chinCandidate = axisEndpoint(axisWidth, axisHeight, axisMask, null, false, axisDirection, false, parsed.activeIndices)
            val topPoint: PointD
            val chinPoint: PointD
            val source: String
            if (topCandidate != null && chinCandidate != null) {
                topPoint = topCandidate
                chinPoint = chinCandidate
                source = directionSource
            } else {
                // Without mask endpoints, the forehead and chin landmark averages are used; they
                // exist only for faces with the full landmark list. The box's vertical centre line
                // is the last resort.
                val endpoints = findEndpointPair(face)
                if (endpoints != null) {
                    topPoint = endpoints.first
                    chinPoint = endpoints.second
                    source = "mediapipe_landmark_endpoint_fallback"
                } else {
                    topPoint = PointD(axisBox.centerX().toDouble(), axisBox.top.toDouble())
                    chinPoint = PointD(axisBox.centerX().toDouble(), axisBox.bottom.toDouble())
                    source = "bbox_endpoint_fallback"
                }
            }
            var dx = topPoint.x - chinPoint.x
            var dy = topPoint.y - chinPoint.y
            var length = sqrt(dy * dy + dx * dx)
            // Coincident endpoints fall back to the estimated direction, and a zero direction
            // falls back to the box axis.
            if (length <= 1e-6) {
                dx = axisDirection.dx
                dy = axisDirection.dy
                length = sqrt(dy * dy + dx * dx)
            }
            if (length <= 1e-6) {
                bboxAxisFallback(face)
            } else {
                var directionX = dx / length
                var directionY = dy / length
                var headTop = topPoint
                var chinEnd = chinPoint
                // Keep the axis pointing up in image space.
                if (directionY > 0.0) {
                    directionX = -directionX
                    directionY = -directionY
                    headTop = chinPoint
                    chinEnd = topPoint
                }
                // The centre is the midpoint of the chosen endpoints, not the box centre.
                val centerX = (headTop.x + chinEnd.x) / 2.0
                val centerY = (headTop.y + chinEnd.y) / 2.0
                // The angle is measured from image up, clockwise positive. (0, -1) gives 0° and
                // (0.5, -0.866) gives 30°.
                val angle = Math.toDegrees(atan2(directionX, -directionY))
                // Confidence is 0.42 plus 0.28 × axis length over box height, with that term
                // capped at 0.36. An axis 1.2 box heights long gives 0.336 + 0.42 = 0.756, and a
                // dense-landmark direction adds 0.04.
                var confidence = min(
                    0.92,
                    max(0.35, min(0.36, 0.28 * (length / max(1.0, axisBox.height().toDouble()))) + 0.42)
                )
                if (directionSource == "mediapipe_478_landmarks") {
                    confidence = min(0.96, confidence + 0.04)
                }
                // Any source ending in fallback, including a bbox_vertical_fallback direction,
                // caps confidence at 0.48, the same value bboxAxisFallback reports.
                val finalConfidence = if (source.endsWith("fallback")) min(confidence, 0.48) else confidence
                JSONObject()
                    .put("reference", "image")
                    .put("definition", "chin_to_head_top")
                    .put("source", source)
                    .put("top_point", pointJson(headTop.x, headTop.y))
                    .put("chin_point", pointJson(chinEnd.x, chinEnd.y))
                    .put("center_point", pointJson(centerX, centerY))
                    .put("direction_2d", JSONArray().put(round6(directionX)).put(round6(directionY)))
                    .put("angle_deg", round3(angle))
                    .put("confidence", round3(finalConfidence))
            }
        }.getOrElse { bboxAxisFallback(face) }
        val axisElapsed = SystemClock.elapsedRealtime() - axisStart

        val jsonStart = SystemClock.elapsedRealtime()
        // Every face is listed, including the primary one, which is also stored separately under
        // face.
        val facesArray = JSONArray()
        for (item in faces) {
            facesArray.put(faceJson(item))
        }
        val result = JSONObject()
            .put("success", true)
            .put("engine", "face_parse")
            .put("image", JSONObject().put("width", bitmap.width).put("height", bitmap.height))
            .put("face", faceJson(face))
            .put("faces", facesArray)
            .put("face_count", faces.size)
            .put("face_score_threshold", MIN_FACE_SCORE)
            .put("face_landmarker", detection.stats.toJson())
        // Every return from detectFacesWithFallback sets this strategy record, so the key is
        // present on the success path.
        detection.fallback?.let { result.put("face_detection_fallback", it) }
        val classCounts = JSONObject()
        // Only classes with pixels are listed, by name. After a model failure all counts are zero,
        // so this object is then empty.
        parsed.classCounts.forEachIndexed { index, count ->
            if (count > 0 && index >= 0 && index < classNames.size) {
                classCounts.put(classNames[index], count)
            }
        }
        val stageDurations = JSONArray()
        for (duration in parsed.stageDurationsMs) {
            stageDurations.put(duration)
        }
        result.put("brightness_space", "linear_rec709")
            .put(
                "parse",
                JSONObject()
                    .put("active_mask", activeLabel)
                    .put("active_pixels", activePixels)
                    .put("skin_pixels", parsed.skinPixels)
                    .put("face_pixels", parsed.facePixels)
                    .put("class_counts", classCounts)
                    .put("crop", rectJson(parsed.crop))
                    .put("error", parsed.error)
                    .put("delegate", parsed.delegateName)
                    .put("requested_delegate", parsed.requestedDelegateName)
                    .put("inference_ms", parsed.inferenceElapsedMs)
                    .put("stage_durations_ms", stageDurations)
            )
            .put("face_light_ratio", faceLightRatio)
            .put("global_lighting", globalLighting)
            .put("face_orientation", orientation)
            .put("face_axis", axis)
            .put("relative_light_direction", relativeLight)
            .put("regional_light", regional)
            .put("visualization", JSONObject().put("overlay_mime", "image/jpeg"))
        val jsonElapsed = SystemClock.elapsedRealtime() - jsonStart
        val totalElapsed = SystemClock.elapsedRealtime() - totalStart
        Logger.info(TAG, "face parse perf build_success: total=${totalElapsed}ms, luma=${lumaElapsed}ms, brightness=${brightnessElapsed}ms, brightness_scan=${scanElapsed}ms, regional=${regionalElapsed}ms, face_stats=${faceStatsElapsed}ms, global=${globalElapsed}ms, ratios=${ratiosElapsed}ms, orientation=${orientationElapsed}ms, axis=${axisElapsed}ms, json=${jsonElapsed}ms, active=$activeLabel:$activePixels, axis_source=${axis.optString("source")}, orientation_source=${orientation.optString("source")}")
        return result
    }

    /**
     * Decides which way the face is turned, as seen by the viewer. It starts from the landmark
     * yaw, then compares parsed feature centroids with the skin or face centroid. It keeps the
     * landmark answer, forces front, or accepts the parse direction, adjusting confidence in each
     * case. Without a class map or a base region, it returns the landmark result with a _fallback
     * source.
     */
    private fun estimateOrientation(face: DetectedFace, parsed: ParsedMask, width: Int): JSONObject {
        val yaw = face.yawDeg
        val source = face.source
        // Yaw ±12° bounds the front label: -15° gives image_left and 8° gives front.
        val orientationLabel = if (yaw <= -12.0) "image_left" else if (yaw >= 12.0) "image_right" else "front"
        // ML Kit faces (score 0.82) start at 0.697 confidence, and landmark faces (score 1.0) at
        // 0.85.
        val baseConfidence = min(0.9, max(0.55, face.score * 0.85))
        val landmarkerOrientation = JSONObject()
            .put("orientation", orientationLabel)
            .put("reference", "viewer")
            .put("yaw_estimate_deg", round3(yaw))
            .put("pitch_estimate_deg", round3(face.pitchDeg))
            .put("roll_estimate_deg", round3(face.rollDeg))
            .put("confidence", round3(baseConfidence))
            .put("source", source)
        if (parsed.classMap == null) {
            return copyJson(landmarkerOrientation)
                .put("source", "${source}_fallback")
                .put("mtcnn_orientation", copyJson(landmarkerOrientation))
        }
        // The base is skin when skin has 80 pixels or more, else all face-feature classes
        // together.
        val base = (
            if (parsed.skinPixels >= 80) {
                regionStats(parsed, width, skinClasses)
            } else {
                regionStats(parsed, width, faceFeatureClasses)
            }
            ) ?: return copyJson(landmarkerOrientation)
            .put("source", "${source}_fallback")
            .put("mtcnn_orientation", copyJson(landmarkerOrientation))
        val faceWidth = max(1.0, face.bbox.width().toDouble())
        // A 200 px wide face has a 9 px tolerance. A nose centroid 20 px right of the base scores
        // min(1, 20 / 36) × 2.4 ≈ 1.33 toward image_right.
        val centerTolerance = max(4.0, 0.045 * faceWidth)
        var signedScore = 0.0
        var totalWeight = 0.0
        val signals = ArrayList<JSONObject>()
        val centeredFeatures = ArrayList<JSONObject>()

        // Front features (nose, mouth, eyes) shift toward the side the face is turned to.
        fun addFrontFeature(name: String, region: MaskCentroid?, weight: Double) {
            if (region == null) return
            val x = region.x
            val pixels = region.count
            // Features with fewer than 8 pixels give no signal and are not listed as centred
            // either.
            if (pixels < 8) return
            val offset = x - base.x
            val offsetRatio = abs(offset) / faceWidth
            if (abs(offset) < centerTolerance) {
                centeredFeatures.add(
                    JSONObject()
                        .put("name", name)
                        .put("type", "front_feature")
                        .put("x", round3(x))
                        .put("pixels", pixels)
                        .put("offset_ratio", round4(offsetRatio))
                )
                return
            }
            val featureDirection = if (offset > 0.0) "image_right" else "image_left"
            val score = min(1.0, abs(offset) / (0.18 * faceWidth)) * weight
            signedScore += if (featureDirection == "image_right") score else -score
            totalWeight += weight
            signals.add(
                JSONObject()
                    .put("name", name)
                    .put("type", "front_feature")
                    .put("direction", featureDirection)
                    .put("x", round3(x))
                    .put("pixels", pixels)
                    .put("weight", round3(weight))
                    .put("score", round4(score))
                    .put("offset_ratio", round4(offsetRatio))
            )
        }

        addFrontFeature("nose", regionStats(parsed, width, noseClasses), 2.4)
        addFrontFeature("mouth_lips", regionStats(parsed, width, mouthClasses), 1.8)
        addFrontFeature("eyes_brows", regionStats(parsed, width, eyeBrowClasses), 1.0)
        val ears = regionStats(parsed, width, earClasses)
        if (ears != null) {
            val earX = ears.x
            val earPixels = ears.count
            // Ears need 14 pixels. An offset of 16% of the face width already gives the full
            // score, which is then scaled by weight 1.4.
            if (earPixels >= 14) {
                val offset = earX - base.x
                val offsetRatio = abs(offset) / faceWidth
                if (!(abs(offset) < centerTolerance)) {
                    // A visible ear sits on the side opposite to where the face is turned.
                    val earDirection = if (offset > 0.0) "image_left" else "image_right"
                    val score = min(1.0, abs(offset) / (faceWidth * 0.16)) * 1.4
                    signedScore += if (earDirection == "image_right") score else -score
                    totalWeight += 1.4
                    signals.add(
                        JSONObject()
                            .put("name", "ears")
                            .put("type", "rear_feature")
                            .put("direction", earDirection)
                            .put("x", round3(earX))
                            .put("pixels", earPixels)
                            .put("weight", round3(1.4))
                            .put("score", round4(score))
                            .put("offset_ratio", round4(offsetRatio))
                    )
                }
            }
        }

        val yawValue = asDoubleOrNull(landmarkerOrientation.opt("yaw_estimate_deg"))
        val rollValue = asDoubleOrNull(landmarkerOrientation.opt("roll_estimate_deg"))
        val landmarkerLabel = landmarkerOrientation.optString("orientation")
        // A steady front from the landmarks means label front, yaw within 12° and roll within 15°.
        val stableFront = landmarkerLabel == "front" && yawValue != null && abs(yawValue) <= 12.0 &&
            (rollValue == null || abs(rollValue) <= 15.0)
        val frontSignals = signals.filter { it.optString("type") == "front_feature" }
        val rearSignals = signals.filter { it.optString("type") == "rear_feature" }
        val centeredCount = centeredFeatures.size
        // With a steady front and fewer than two side-shifted front features, the landmark result
        // is kept. Its confidence is raised to at least 0.78, capped at 0.9.
        if (stableFront && frontSignals.size < 2) {
            val guardConfidence = min(0.9, max(toDoubleOr(landmarkerOrientation.opt("confidence"), 0.65), 0.78))
            val extra = JSONObject()
                .put("guard_reason", "stable_landmarker_front_and_insufficient_face_parse_front_features")
            return guardedOrientation(
                landmarkerOrientation,
                "face_parse_front_guard",
                guardConfidence,
                parseOrientationJson(base, base.count, signals, centeredFeatures, signedScore, totalWeight, extra)
            )
        }
        // Parse evidence counts only when some feature gave weight and the net score is at least
        // 0.28 in magnitude.
        if (!(totalWeight <= 0.0) && !(abs(signedScore) < 0.28)) {
            val parseDirection = if (signedScore > 0.0) "image_right" else "image_left"
            val alignedFront = frontSignals.filter { it.optString("direction") == parseDirection }
            var alignedFrontScore = 0.0
            for (signal in alignedFront) {
                alignedFrontScore = toDoubleOr(signal.opt("score"), 0.0) + alignedFrontScore
            }
            val alignedRear = rearSignals.filter { it.optString("direction") == parseDirection }
            // Strength is the net score over the total weight. A nose alone scoring +1.33 with
            // weight 2.4 gives 0.56.
            val parseStrength = min(1.0, abs(signedScore) / max(1e-6, totalWeight))
            // Some cases keep the landmark label: a mild landmark side turn (yaw within 22°, roll
            // within 18°, confidence 0.65 or more) that the parse contradicts only weakly, with
            // strength under 0.45 and no agreeing ear. Confidence is lowered by 0.08 and kept
            // within 0.62..0.82.
            if (setOf("front", "image_left", "image_right").contains(landmarkerLabel) && yawValue != null &&
                abs(yawValue) <= 22.0 && (rollValue == null || abs(rollValue) <= 18.0) &&
                toDoubleOr(landmarkerOrientation.opt("confidence"), 0.0) >= 0.65 && landmarkerLabel != "front" &&
                parseDirection != landmarkerLabel && alignedRear.isEmpty() && parseStrength < 0.45
            ) {
                val guardConfidence = min(0.82, max(toDoubleOr(landmarkerOrientation.opt("confidence"), 0.65) - 0.08, 0.62))
                val extra = JSONObject()
                    .put("parse_strength", round4(parseStrength))
                    .put("aligned_front_count", alignedFront.size)
                    .put("aligned_rear_count", alignedRear.size)
                    .put("aligned_front_score", round4(alignedFrontScore))
                    .put("guard_reason", "mild_stable_landmarker_conflicts_with_weak_face_parse_without_rear_support")
                return guardedOrientation(
                    landmarkerOrientation,
                    "face_parse_conflict_guard",
                    guardConfidence,
                    parseOrientationJson(base, base.count, signals, centeredFeatures, signedScore, totalWeight, extra)
                )
            }
            // The parse direction wins when at least two agreeing front features score 1.35
            // together. Three signals with strength 0.6 give 0.06 + 0.216 + 0.52 = 0.796; roll
            // beyond 35° takes 0.12 off, and the result is clamped to 0.58..0.92.
            if (alignedFront.size >= 2 && !(alignedFrontScore < 1.35)) {
                val rollPenalty = if (rollValue != null && abs(rollValue) > 35.0) 0.12 else 0.0
                val strengthTerm = 0.36 * parseStrength + 0.52
                val parseConfidence = min(0.92, max(0.58, min(0.08, signals.size * 0.02) + strengthTerm - rollPenalty))
                val pitch = asDoubleOrNull(landmarkerOrientation.opt("pitch_estimate_deg"))
                val extra = JSONObject()
                    .put("parse_strength", round4(parseStrength))
                    .put("aligned_front_count", alignedFront.size)
                    .put("aligned_rear_count", alignedRear.size)
                    .put("aligned_front_score", round4(alignedFrontScore))
                // Yaw is written as JSON null on this path, so buildAnalysisJson sees no number
                // and skips its turned-head reduction.
                return JSONObject()
                    .put("orientation", parseDirection)
                    .put("reference", "viewer")
                    .put("yaw_estimate_deg", JSONObject.NULL)
                    .put("yaw_note", "Face Parse only outputs direction; yaw degrees are not estimated from parse masks.")
                    .put("pitch_estimate_deg", if (pitch != null) round3(pitch) else JSONObject.NULL)
                    .put("roll_estimate_deg", if (rollValue != null) round3(rollValue) else JSONObject.NULL)
                    .put("confidence", round3(parseConfidence))
                    .put("source", "face_parse")
                    .put(
                        "parse_orientation",
                        parseOrientationJson(base, base.count, signals, centeredFeatures, signedScore, totalWeight, extra)
                    )
                    .put("mtcnn_orientation", copyJson(landmarkerOrientation))
            }
            val result = copyJson(landmarkerOrientation)
            val resultSource: String
            // Otherwise the landmark label stays. Confidence is capped at 0.48 when neither a
            // steady front nor two centred features back it; else the label is forced to front
            // with confidence in 0.72..0.86.
            if (!stableFront && centeredCount < 2) {
                result.put("confidence", min(toDoubleOr(result.opt("confidence"), 0.35), 0.48))
                resultSource = "face_parse_uncertain"
            } else {
                result.put("orientation", "front")
                result.put("yaw_estimate_deg", landmarkerOrientation.opt("yaw_estimate_deg"))
                result.put("confidence", min(0.86, max(toDoubleOr(landmarkerOrientation.opt("confidence"), 0.65), 0.72)))
                resultSource = "face_parse_front_guard"
            }
            result.put("source", resultSource)
            val extra = JSONObject()
                .put("aligned_front_count", alignedFront.size)
                .put("aligned_rear_count", alignedRear.size)
                .put("aligned_front_score", round4(alignedFrontScore))
                .put("guard_reason", "insufficient_aligned_front_features_for_side_orientation")
            result.put(
                "parse_orientation",
                parseOrientationJson(base, base.count, signals, centeredFeatures, signedScore, totalWeight, extra)
            )
            result.put("mtcnn_orientation", copyJson(landmarkerOrientation))
            return result
        }
        // Without usable parse evidence, the landmark label is kept with confidence at most 0.45.
        val weakConfidence = min(toDoubleOr(landmarkerOrientation.opt("confidence"), 0.35), 0.45)
        val extra = JSONObject().put("guard_reason", "weak_or_no_face_parse_direction_evidence")
        return guardedOrientation(
            landmarkerOrientation,
            "face_parse_uncertain",
            weakConfidence,
            parseOrientationJson(base, base.count, signals, centeredFeatures, signedScore, totalWeight, extra)
        )
    }

    /**
     * Collects the parse evidence for output. Keys in extra are copied last and overwrite any key
     * with the same name.
     */
    private fun parseOrientationJson(
        base: MaskCentroid,
        basePixels: Int,
        signals: List<JSONObject>,
        centeredFeatures: List<JSONObject>,
        signedScore: Double,
        totalWeight: Double,
        extra: JSONObject,
    ): JSONObject {
        val json = JSONObject().put("base_center_x", round3(base.x)).put("base_pixels", basePixels)
        val signalArray = JSONArray()
        for (signal in signals) {
            signalArray.put(signal)
        }
        json.put("signals", signalArray)
        val centeredArray = JSONArray()
        for (feature in centeredFeatures) {
            centeredArray.put(feature)
        }
        json.put("centered_features", centeredArray)
            .put("signed_score", round4(signedScore))
            .put("total_weight", round4(totalWeight))
        val keys = extra.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            json.put(key, extra.get(key))
        }
        return json
    }

    /**
     * Returns the pixel-weighted centroid of the given classes from the per-class centroids. A
     * nose of 100 px at x 210 plus another class of 300 px at x 190 gives x 195 over 400 px. The
     * class map is scanned only when none of the classes has a centroid; null means no such pixels
     * or no class map.
     */
    private fun regionStats(parsed: ParsedMask, @Suppress("SameParameterValue") width: Int, classes: Set<Int>): MaskCentroid? {
        var totalCount = 0
        var weightedX = 0.0
        var weightedY = 0.0
        for (id in classes) {
            val centroid = parsed.classCentroids.getOrNull(id) ?: continue
            weightedX += centroid.x * centroid.count.toDouble()
            weightedY += centroid.y * centroid.count.toDouble()
            totalCount += centroid.count
        }
        if (totalCount > 0) {
            return MaskCentroid(weightedX / totalCount.toDouble(), weightedY / totalCount.toDouble(), totalCount)
        }
        val fallbackClassMap = parsed.classMap
        if (fallbackClassMap != null) {
            var count = 0
            var sumX = 0.0
            var sumY = 0.0
            for (i in fallbackClassMap.indices) {
                // Masking with 255 reads each byte as an unsigned class id.
                if (classes.contains(fallbackClassMap[i].toInt() and 255)) {
                    sumX += (i % width).toDouble()
                    sumY += (i / width).toDouble()
                    count++
                }
            }
            if (count > 0) {
                return MaskCentroid(sumX / count.toDouble(), sumY / count.toDouble(), count)
            }
        }
        return null
    }

    /**
     * RelightSupport's lookup is tried first. orig.exr is accepted only as a non-empty regular
     * file.
     */
    fun findOriginalImage(photoDir: File): File? {
        RelightSupport.findOriginalPhoto(photoDir)?.let { return it }
        val orig = File(photoDir, "orig.exr")
        if (orig.isFile && orig.length() > 0L) return orig
        return null
    }

    /**
     * Returns a copy of the landmark orientation with a new source and a confidence rounded to
     * three places. It also attaches the parse evidence and an untouched copy of the landmark
     * result.
     */
    private fun guardedOrientation(
        mtcnnOrientation: JSONObject,
        source: String,
        confidence: Double,
        parseOrientation: JSONObject,
    ): JSONObject {
        val guarded = copyJson(mtcnnOrientation)
            .put("confidence", round3(confidence))
            .put("source", source)
            .put("parse_orientation", parseOrientation)
            .put("mtcnn_orientation", copyJson(mtcnnOrientation))
        return guarded
    }

    /**
     * This is a deep copy through a string round-trip, so edits to the copy never reach the
     * original.
     */
    private fun copyJson(json: JSONObject): JSONObject = JSONObject(json.toString())

    /**
     * Sorts values in place, then reports mean, median, p10 and p90 rounded to six places. samples
     * is the list size and population is the count passed in. An empty list gives Stats carrying
     * only the population.
     */
    private fun computeLumaStats(values: ArrayList<Float>, count: Int): Stats {
        if (values.isEmpty()) return Stats(population = count)
        values.sort()
        var total = 0.0
        for (value in values) {
            total += value.toDouble()
        }
        return Stats(
            mean = round6(total / values.size.toDouble()),
            median = round6(percentile(values, 50.0)),
            p10 = round6(percentile(values, 10.0)),
            p90 = round6(percentile(values, 90.0)),
            samples = values.size,
            population = count,
        )
    }

    /**
     * Interpolates linearly between neighbours in a list that must already be sorted. For [0.1,
     * 0.2, 0.3, 0.4, 0.5], p10 sits at position 0.4 and gives 0.1 × 0.6 + 0.2 × 0.4 = 0.14; the
     * median is 0.3.
     */
    private fun percentile(values: ArrayList<Float>, percent: Double): Double {
        if (values.isEmpty()) return 0.0
        val position = percent / 100.0 * (values.size - 1)
        val lower = position.toInt()
        val upper = min(values.size - 1, lower + 1)
        val fraction = position - lower
        return values[upper].toDouble() * fraction + (1.0 - fraction) * values[lower].toDouble()
    }

    /**
     * Divides the brighter value by the darker, so the result is at least 1 for positive inputs;
     * 0.4 and 0.1 give 4.0. Either value at or below zero returns 0.
     */
    private fun brightnessRatio(first: Double, second: Double): Double {
        if (first <= 0.0 || second <= 0.0) return 0.0
        return round4(max(first, second) / max(1e-6, min(first, second)))
    }

    /**
     * Takes log2 of the same ratio, so 0.4 and 0.1 give 2 stops. Either value at or below zero
     * returns 0.
     */
    private fun stopsBetween(first: Double, second: Double): Double {
        if (first <= 0.0 || second <= 0.0) return 0.0
        return round4(log2(max(first, second) / max(1e-6, min(first, second))))
    }

    /**
     * The ratio and stops appear twice, under short names and under brighter_over_darker names.
     * The brighter and darker labels come from the caller.
     */
    private fun lumaRatioJson(
        brighterSide: String,
        darkerSide: String,
        deltaName: String,
        delta: Double,
        first: Double,
        second: Double,
    ): JSONObject {
        val ratio = brightnessRatio(first, second)
        val stops = stopsBetween(first, second)
        return JSONObject()
            .put("metric", "median")
            .put("brighter_side", brighterSide)
            .put("darker_side", darkerSide)
            .put(deltaName, round6(delta))
            .put("ratio", ratio)
            .put("stops", stops)
            .put("brighter_over_darker_ratio", ratio)
            .put("brighter_over_darker_stops", stops)
    }

    /**
     * Maps quadrant keys to image-space region names; any other key gives unknown.
     */
    private fun mapQuadrantName(quadrant: String): String = when (quadrant) {
        "upper_left" -> "image_left_top"
        "lower_right" -> "image_right_bottom"
        "upper_right" -> "image_right_top"
        "lower_left" -> "image_left_bottom"
        else -> "unknown"
    }

    /**
     * Picks an upward face direction from the best points available, in this order:
     * forehead-to-chin landmark averages, eyes to mouth, eyes to nose, the perpendicular of the
     * eye line, then straight up. Only the first and the perpendicular are flipped to point up;
     * the keypoint directions run from mouth or nose toward the eyes as they are.
     */
    private fun estimateFaceAxis(face: DetectedFace): AxisDirection {
        findEndpointPair(face)?.let { (top, chin) ->
            normalize2d(top.x - chin.x, top.y - chin.y)?.let { (dx, dy) ->
                var outDx = dx
                var outDy = dy
                if (outDy > 0.0) {
                    outDx = -outDx
                    outDy = -outDy
                }
                return AxisDirection(source = "mediapipe_478_landmarks", dx = outDx, dy = outDy)
            }
        }

        val eyeMid = midpoint(face.leftEye, face.rightEye)
        val mouthMid = midpoint(face.mouthLeft, face.mouthRight)
        if (eyeMid != null && mouthMid != null) {
            val axis = normalize2d((eyeMid.x - mouthMid.x).toDouble(), (eyeMid.y - mouthMid.y).toDouble())
            if (axis != null) {
                return AxisDirection(source = "eyes_to_mouth_keypoints", dx = axis.first, dy = axis.second)
            }
        }

        if (eyeMid != null) {
            val nose = face.nose
            val axis = normalize2d((eyeMid.x - nose.x).toDouble(), (eyeMid.y - nose.y).toDouble())
            if (axis != null) {
                return AxisDirection(source = "eyes_to_nose_keypoints", dx = axis.first, dy = axis.second)
            }
        }

        // Perpendicular to the eye line, oriented upward.
        val eyeDx = face.rightEye.x - face.leftEye.x
        val eyeDy = face.rightEye.y - face.leftEye.y
        // The eye vector (ex, ey) is rotated to (ey, -ex). Level eyes (1, 0) give (0, -1), which
        // is straight up.
        var verticalDx = eyeDy.toDouble()
        var verticalDy = (-eyeDx).toDouble()
        if (verticalDy > 0.0) {
            verticalDx = -verticalDx
            verticalDy = -verticalDy
        }
        normalize2d(verticalDx, verticalDy)?.let { (dx, dy) ->
            return AxisDirection(source = "eye_line_perpendicular", dx = dx, dy = dy)
        }
        // Reached only when both eyes coincide.
        return AxisDirection(source = "bbox_vertical_fallback", dx = 0.0, dy = -1.0)
    }

    /**
     * Finds one end of the head along the axis. It projects each candidate pixel onto the axis,
     * takes the 97th percentile (far end, head top) or the 3rd (near end, chin) as a threshold,
     * and returns the mean position of pixels beyond it. Candidates are the given indices when
     * hair is excluded, otherwise a full scan of mask and hair pixels. It returns null when there
     * are no candidates.
     */
    private fun axisEndpoint(
        width: Int,
        height: Int,
        mask: BooleanArray,
        classMap: ByteArray?,
        includeHair: Boolean,
        axis: AxisDirection,
        farEnd: Boolean,
        activeIndices: IntArray?,
    ): PointD? {
        val axisY = axis.dy
        val axisX = axis.dx
        val useIndices = activeIndices != null && !includeHair
        var count: Int
        if (useIndices) {
            count = activeIndices?.size ?: 0
        } else {
            count = 0
            for (index in mask.indices) {
                if (isMaskedPixel(mask, classMap, includeHair, index)) {
                    count++
                }
            }
        }
        if (count <= 0) return null
        // Projection of every candidate pixel onto the face axis.
        val projections = DoubleArray(count)
        if (useIndices && activeIndices != null) {
            var cursor = 0
            for (index in activeIndices) {
                val x = index % width
                projections[cursor] = index / width * axisY + x * axisX
                cursor++
            }
        } else {
            val total = width * height
            var cursor = 0
            for (index in 0 until total) {
                if (isMaskedPixel(mask, classMap, includeHair, index)) {
                    val x = index % width
                    projections[cursor] = index / width * axisY + x * axisX
                    cursor++
                }
            }
        }
        projections.sort()
        val percent = if (farEnd) 97.0 else 3.0
        val threshold: Double
        if (count == 0) {
            threshold = 0.0
        } else {
            // With 1,000 candidates, the 97th percentile sits at position 969.03, between sorted
            // projections 969 and 970.
            val position = percent / 100.0 * (count - 1)
            val lower = position.toInt().coerceIn(0, projections.lastIndex)
            val upper = min(projections.lastIndex, lower + 1)
            val fraction = position - lower
            threshold = projections[upper] * fraction + (1.0 - fraction) * projections[lower]
        }
        var extreme = if (farEnd) Double.NEGATIVE_INFINITY else Double.POSITIVE_INFINITY
        var sumX = 0.0
        var sumY = 0.0
        var selected = 0
        var extremePoint: PointD? = null
        if (useIndices && activeIndices != null) {
            for (index in activeIndices) {
                val x = (index % width).toDouble()
                val y = (index / width).toDouble()
                val projection = y * axisY + x * axisX
                if (if (farEnd) projection >= threshold else projection <= threshold) {
                    sumX += x
                    sumY += y
                    selected++
                }
                if (if (farEnd) projection > extreme else projection < extreme) {
                    extremePoint = PointD(x, y)
                    extreme = projection
                }
            }
        } else {
            val total = width * height
            for (index in 0 until total) {
                if (isMaskedPixel(mask, classMap, includeHair, index)) {
                    val x = (index % width).toDouble()
                    val y = (index / width).toDouble()
                    val projection = y * axisY + x * axisX
                    if (if (farEnd) projection >= threshold else projection <= threshold) {
                        sumX += x
                        sumY += y
                        selected++
                    }
                    if (if (farEnd) projection > extreme else projection < extreme) {
                        extremePoint = PointD(x, y)
                        extreme = projection
                    }
                }
            }
        }
        // Averaging the outer 3% gives a steadier point than a single extreme pixel. The extreme
        // pixel is used only if none passes the threshold.
        if (selected > 0) {
            return PointD(sumX / selected, sumY / selected)
        }
        return extremePoint
    }

    // Class 17 is "hair" in the parsing label set.
    private fun isMaskedPixel(mask: BooleanArray, classMap: ByteArray?, includeHair: Boolean, index: Int): Boolean =
        mask[index] || includeHair && classMap != null && (classMap[index].toInt() and 0xff) == 17

    /**
     * Orders the pair so the point with the smaller y comes first. It returns null when either
     * group has no landmarks, as for ML Kit faces with five points.
     */
    private fun findEndpointPair(face: DetectedFace): Pair<PointD, PointD>? {
        val top = averageFacePoint(face, foreheadIndices) ?: return null
        val chin = averageFacePoint(face, chinIndices) ?: return null
        return if (top.y > chin.y) chin to top else top to chin
    }

    /**
     * Indices beyond the stored landmarks are skipped, and the average uses only those found.
     */
    private fun averageFacePoint(face: DetectedFace, indices: IntArray): PointD? {
        var sx = 0.0
        var sy = 0.0
        var count = 0
        for (index in indices) {
            val point = face.landmarks.getOrNull(index) ?: continue
            sx += point.x
            sy += point.y
            count++
        }
        if (count <= 0) return null
        return PointD(sx / count.toDouble(), sy / count.toDouble())
    }

    /**
     * Applies the same averaging to normalised landmarks after converting them to clamped pixels.
     * It returns null when none of the indices exists.
     */
    private fun averageLandmarkPoint(
        landmarks: List<NormalizedLandmark>,
        indices: IntArray,
        width: Int,
        height: Int,
    ): PointF? {
        var sx = 0.0
        var sy = 0.0
        var count = 0
        for (index in indices) {
            val point = landmarkPoint(landmarks, index, width, height) ?: continue
            sx += point.x.toDouble()
            sy += point.y.toDouble()
            count++
        }
        if (count <= 0) return null
        return PointF((sx / count.toDouble()).toFloat(), (sy / count.toDouble()).toFloat())
    }

    /**
     * Multiplies normalised coordinates by the image size and clamps them to the last pixel.
     */
    private fun landmarkPoint(
        landmarks: List<NormalizedLandmark>,
        index: Int,
        width: Int,
        height: Int,
    ): PointF? {
        val landmark = landmarks.getOrNull(index) ?: return null
        return PointF(
            (landmark.x() * width).coerceIn(0f, (width - 1).toFloat()),
            (landmark.y() * height).coerceIn(0f, (height - 1).toFloat())
        )
    }

    /**
     * Converts each landmark set into a DetectedFace. Each face gets a box around its finite
     * points, averaged eye, nose and mouth points, rough yaw, pitch and roll, and the full point
     * list. Sets missing an eye or a usable nose or mouth corner are dropped. Faces are returned
     * largest box first, all with score 1.0.
     */
    internal fun facesFromLandmarkerResult(result: FaceLandmarkerResult, width: Int, height: Int): List<DetectedFace> {
        val faces = ArrayList<DetectedFace>()
        val faceLandmarks = result.faceLandmarks()
        for (landmarks in faceLandmarks) {
            val face = run build@{
                if (landmarks.isEmpty() || width <= 0 || height <= 0) return@build null
                var minX = Float.POSITIVE_INFINITY
                var maxX = Float.NEGATIVE_INFINITY
                var maxY = Float.NEGATIVE_INFINITY
                var minY = Float.POSITIVE_INFINITY
                for (landmark in landmarks) {
                    val px = landmark.x() * width
                    val py = landmark.y() * height
                    if (px.isFinite() && py.isFinite()) {
                        minX = min(minX, px)
                        minY = min(minY, py)
                        maxX = max(maxX, px)
                        maxY = max(maxY, py)
                    }
                }
                // If no landmark had finite coordinates, the extremes stay infinite and the set is
                // dropped.
                if (!(minX.isFinite() && minY.isFinite() && maxX.isFinite() && maxY.isFinite())) return@build null
                val left = minX.toInt().coerceIn(0, width - 1)
                val top = minY.toInt().coerceIn(0, height - 1)
                val right = ceil(maxX.toDouble()).toInt().coerceIn(left + 1, width)
                val bottom = ceil(maxY.toDouble()).toInt().coerceIn(top + 1, height)
                val bbox = Rect(left, top, right, bottom)

                var leftEye = averageLandmarkPoint(landmarks, leftEyeIndices, width, height) ?: return@build null
                var rightEye = averageLandmarkPoint(landmarks, rightEyeIndices, width, height) ?: return@build null
                val nose = averageLandmarkPoint(landmarks, noseIndices, width, height)
                    ?: landmarkPoint(landmarks, 1, width, height)
                    ?: return@build null
                var mouthLeft = averageLandmarkPoint(landmarks, mouthLeftIndices, width, height)
                    ?: landmarkPoint(landmarks, 61, width, height)
                    ?: return@build null
                var mouthRight = averageLandmarkPoint(landmarks, mouthRightIndices, width, height)
                    ?: landmarkPoint(landmarks, 291, width, height)
                    ?: return@build null
                // Eyes and mouth corners are ordered by x, so left always means the smaller image
                // x.
                if (!(leftEye.x <= rightEye.x)) {
                    val swap = rightEye
                    rightEye = leftEye
                    leftEye = swap
                }
                if (!(mouthLeft.x <= mouthRight.x)) {
                    val swap = mouthRight
                    mouthRight = mouthLeft
                    mouthLeft = swap
                }
                val eyeDistance = pointDistance(leftEye, rightEye).coerceAtLeast(1.0f)
                val mid = PointF((leftEye.x + rightEye.x) / 2.0f, (leftEye.y + rightEye.y) / 2.0f)
                val mouthMid = PointF((mouthLeft.x + mouthRight.x) / 2.0f, (mouthLeft.y + mouthRight.y) / 2.0f)
                // Yaw comes from the nose offset against the eye midpoint. Eye distance 100 with
                // the nose 10 px right of centre gives 10 / 100 / 0.35 × 70 = 20°.
                val yawDeg = ((nose.x - mid.x) / max(1.0f, eyeDistance) / 0.35 * 70.0).coerceIn(-60.0, 60.0)
                val scale = max(1.0f, eyeDistance)
                // Pitch is 0 when the mouth sits 1.25 and the nose 0.55 eye distances below the
                // eye line. A nose 0.65 eye distances down adds 0.1 × 70 = 7°.
                val pitchDeg = (((mouthMid.y - mid.y) / scale - 1.25f) * 12.0 +
                    ((nose.y - mid.y) / scale - 0.55f) * 70.0).coerceIn(-45.0, 45.0)
                // Roll is the angle of the eye line. The eyes are ordered by x, so it stays within
                // ±90°.
                val rollDeg = Math.toDegrees(
                    atan2((rightEye.y - leftEye.y).toDouble(), (rightEye.x - leftEye.x).toDouble())
                ).coerceIn(-90.0, 90.0)
                val points = ArrayList<PointD>(landmarks.size)
                for (landmark in landmarks) {
                    points.add(
                        PointD(
                            (landmark.x() * width).toDouble().coerceIn(0.0, (width - 1).toDouble()),
                            (landmark.y() * height).toDouble().coerceIn(0.0, (height - 1).toDouble())
                        )
                    )
                }
                DetectedFace(
                    bbox,
                    1.0,
                    "mediapipe_face_landmarker",
                    "mediapipe_face_landmarker_478",
                    mid,
                    eyeDistance,
                    yawDeg,
                    pitchDeg,
                    rollDeg,
                    leftEye,
                    rightEye,
                    nose,
                    mouthLeft,
                    mouthRight,
                    points,
                )
            }
            if (face != null) {
                faces.add(face)
            }
        }
        // Sorting by largest box first makes the face with the biggest box the primary one.
        return faces.sortedByDescending { rectArea(it.bbox) }
    }

    private fun offsetPoint(point: PointF, dx: Float, dy: Float): PointF = PointF(point.x + dx, point.y + dy)

    /**
     * Shifts a face found in a crop back into full-image coordinates and marks its source as the
     * ROI run. Box edges are truncated to whole pixels after the shift.
     */
    private fun offsetFace(face: DetectedFace, dx: Float, dy: Float): DetectedFace {
        val box = face.bbox
        val bbox = Rect(
            (box.left + dx).toInt(),
            (box.top + dy).toInt(),
            (box.right + dx).toInt(),
            (box.bottom + dy).toInt()
        )
        return face.copy(
            bbox = bbox,
            source = "mediapipe_face_landmarker_mlkit_roi",
            mid = offsetPoint(face.mid, dx, dy),
            leftEye = offsetPoint(face.leftEye, dx, dy),
            rightEye = offsetPoint(face.rightEye, dx, dy),
            nose = offsetPoint(face.nose, dx, dy),
            mouthLeft = offsetPoint(face.mouthLeft, dx, dy),
            mouthRight = offsetPoint(face.mouthRight, dx, dy),
            landmarks = face.landmarks.map { PointD(it.x + dx, it.y + dy) },
        )
    }

    /**
     * Marks pixels inside an ellipse centred at 52% of the box height, with radii of 36% of the
     * box width and 44% of its height, each at least 8 px. A 200x200 box at (100,100) gives centre
     * (200,204) and radii 72 and 88.
     */
    private fun ellipseMask(width: Int, height: Int, rect: Rect): BooleanArray {
        val mask = BooleanArray(width * height)
        val centerX = rect.centerX().toDouble()
        val top = rect.top.toDouble()
        val centerY = rect.height() * 0.52 + top
        val radiusX = max(8.0, rect.width() * 0.36)
        val radiusY = max(8.0, rect.height() * 0.44)
        for (y in 0 until height) {
            val dy = (y - centerY) / radiusY
            for (x in 0 until width) {
                val dx = (x - centerX) / radiusX
                if (dy * dy + dx * dx <= 1.0) {
                    mask[y * width + x] = true
                }
            }
        }
        return mask
    }

    /**
     * Lists the first count true positions of the mask. When the mask has fewer, the array is
     * trimmed to what was found.
     */
    private fun trueIndices(mask: BooleanArray, count: Int): IntArray {
        val capacity = count.coerceAtLeast(0)
        val result = IntArray(capacity)
        var cursor = 0
        for (index in mask.indices) {
            if (mask[index] && cursor < capacity) {
                result[cursor] = index
                cursor++
            }
        }
        if (cursor == capacity) {
            return result
        }
        return result.copyOf(cursor)
    }

    /**
     * Builds a failure result with the same image, count, threshold and landmarker fields as the
     * success JSON, so readers can check success before reading face data.
     */
    private fun noFaceJson(width: Int, height: Int, detection: FaceDetectionResult): JSONObject {
        val json = JSONObject()
            .put("success", false)
            .put("engine", "face_parse")
            .put("error", "\u672a\u68c0\u6d4b\u5230\u4eba\u8138")
            .put("image", JSONObject().put("width", width).put("height", height))
            .put("face", JSONObject.NULL)
            .put("faces", JSONArray())
            .put("face_count", 0)
            .put("face_score_threshold", MIN_FACE_SCORE)
            .put("face_landmarker", detection.stats.toJson())
        detection.fallback?.let { json.put("face_detection_fallback", it) }
        return json
    }

    /**
     * Records which detection branch produced the faces. The ML Kit options are repeated as fixed
     * values, and missing stats or crop become JSON null.
     */
    private fun detectionFallbackJson(
        result: String,
        mediapipeFull: FaceLandmarkerStats?,
        mlkitStats: FaceDetectionStats,
        crop: Rect?,
        mediapipeRoi: FaceLandmarkerStats?,
    ): JSONObject {
        val mlkit = JSONObject()
            .put("engine", "mlkit_face_detection")
            .put("performance_mode", "accurate")
            .put("landmark_mode", "all")
            .put("min_face_size", 0.05f.toDouble())
            .put("input_width", mlkitStats.inputWidth)
            .put("input_height", mlkitStats.inputHeight)
            .put("face_count", mlkitStats.faceCount)
            .put("elapsed_ms", mlkitStats.elapsedMs)
            .put("error", mlkitStats.error ?: JSONObject.NULL)
        return JSONObject()
            .put("strategy", "mlkit_first_then_mediapipe")
            .put("result", result)
            .put("mediapipe_full", mediapipeFull?.toJson() ?: JSONObject.NULL)
            .put("mlkit", mlkit)
            .put("crop", crop?.let { rectJson(it) } ?: JSONObject.NULL)
            .put("mediapipe_roi", mediapipeRoi?.toJson() ?: JSONObject.NULL)
    }

    /**
     * Builds a vertical axis through the box centre from the top edge to the bottom edge, with
     * angle 0 and confidence 0.48.
     */
    private fun bboxAxisFallback(face: DetectedFace): JSONObject {
        val box = face.bbox
        val topX = box.centerX().toDouble()
        val topY = box.top.toDouble()
        val chinX = box.centerX().toDouble()
        val chinY = box.bottom.toDouble()
        return JSONObject()
            .put("reference", "image")
            .put("definition", "chin_to_head_top")
            .put("source", "bbox_vertical_fallback")
            .put("top_point", pointJson(topX, topY))
            .put("chin_point", pointJson(chinX, chinY))
            .put("center_point", pointJson((topX + chinX) / 2.0, (topY + chinY) / 2.0))
            .put("direction_2d", JSONArray().put(0.0).put(-1.0))
            .put("angle_deg", 0.0)
            .put("confidence", 0.48)
    }

    /**
     * Writes the box, score, source, landmark schema and count, plus five keypoints rounded to
     * three places. The full landmark list is not written.
     */
    private fun faceJson(face: DetectedFace): JSONObject {
        val json = JSONObject()
            .put("bbox", rectJson(face.bbox))
            .put("score", round4(face.score))
            .put("source", face.source)
            .put("landmark_schema", face.landmarkSchema)
            .put("landmark_count", face.landmarks.size)
        val keypoints = JSONObject()
            .put("left_eye", pointJson(face.leftEye.x, face.leftEye.y))
            .put("right_eye", pointJson(face.rightEye.x, face.rightEye.y))
            .put("nose", pointJson(face.nose.x, face.nose.y))
            .put("mouth_left", pointJson(face.mouthLeft.x, face.mouthLeft.y))
            .put("mouth_right", pointJson(face.mouthRight.x, face.mouthRight.y))
        return json.put("keypoints", keypoints)
    }

    /**
     * Returns the unit vector, or null when the length is at most 1e-6.
     */
    private fun normalize2d(dx: Double, dy: Double): Pair<Double, Double>? {
        val length = sqrt(dy * dy + dx * dx)
        if (length <= 1e-6) return null
        return dx / length to dy / length
    }

    private fun toDoubleOr(value: Any?, fallback: Double): Double = asDoubleOrNull(value) ?: fallback

    /**
     * JSONObject.NULL is neither a Number nor a String, so a yaw stored as JSON null reads back as
     * null here.
     */
    private fun asDoubleOrNull(value: Any?): Double? = when (value) {
        is Number -> value.toDouble()
        is String -> value.toDoubleOrNull()
        else -> null
    }

    private fun midpoint(first: PointF?, second: PointF?): PointF? {
        if (first != null && second != null) {
            return PointF((first.x + second.x) / 2.0f, (first.y + second.y) / 2.0f)
        }
        return null
    }

    private fun pointJson(x: Double, y: Double): JSONArray = JSONArray().put(round3(x)).put(round3(y))

    private fun pointJson(x: Float, y: Float): JSONArray =
        JSONArray().put(round3(x.toDouble())).put(round3(y.toDouble()))

    /**
     * Negative widths or heights count as zero area, which makes dedupeMlKitFaces skip such boxes.
     */
    @JvmStatic
    fun rectArea(rect: Rect): Double =
        rect.width().coerceAtLeast(0).toDouble() * rect.height().coerceAtLeast(0)

    @JvmStatic
    fun rectCenterX(rect: Rect): Double = (rect.left + rect.right) / 2.0

    @JvmStatic
    fun rectCenterY(rect: Rect): Double = (rect.top + rect.bottom) / 2.0

    private fun rectJson(rect: Rect): JSONArray =
        JSONArray().put(rect.left).put(rect.top).put(rect.right).put(rect.bottom)

    private fun rectString(rect: Rect): String = "${rect.left},${rect.top},${rect.right},${rect.bottom}"

    private fun toPoint2d(point: PointF): PointD = PointD(point.x.toDouble(), point.y.toDouble())

    /**
     * Math.rint rounds exact halves to the even neighbour. These helpers are applied to values
     * before they enter the JSON.
     */
    private fun round3(value: Double): Double = Math.rint(value * 1000.0) / 1000.0
    private fun round4(value: Double): Double = Math.rint(value * 10000.0) / 10000.0
    private fun round6(value: Double): Double = Math.rint(value * 1.0E6) / 1.0E6
}
