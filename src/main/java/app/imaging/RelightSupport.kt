package app.imaging

import ai.ellalin.lumaq.R
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Canvas
import app.camera.FocalLengthRecord
import app.camera.RawZoomCaptureRoute
import app.camera6.OutputRatio
import app.capture.RetroSparkleSnapshot
import app.capture.TimestampOverlay
import app.filter.EditParams
import app.lumaq.support.LumaUtils
import app.render.InputScalingMode
import app.render.PhotoCanvasSpec
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import zoom.CropRect
import zoom.CropState
import zoom.SettingsEntry
import zoom.ZoomRequest
import android.graphics.Matrix
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.webkit.WebResourceResponse
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import app.camera6.CameraModeDefinition
import app.camera6.FilterEffect
import app.filter.PolaroidRecord
import app.relight.DownloadPriority
import app.relight.FailureReason
import app.relight.JsonSource
import app.relight.ModelEnvelopes
import app.relight.ModelVersion
import app.relight.RelightModelPartIdentity
import app.relight.RelightModelTask
import app.relight.WaitingReason
import app.render.CameraModePhotoProcessor
import app.render.NormalCameraPhotoProcessor
import app.render.NormalCameraProcessor
import app.render.NormalCameraProcessor2
import app.render.NormalPhotoProcessor
import app.render.ProcessingStep
import app.render.RawPipelineStrategy
import app.render.ResourceDescriptor
import app.render.SnowPhotoProcessor
import app.util.Logger
import lut.CubeLutData
import lut.CubeLutLoader
import org.json.JSONObject
import org.opencv.android.OpenCVLoader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.Locale

/** Helpers of the relight screen, its web content and the push message handling. */
object RelightSupport {

    /** Converts dp to whole pixels, rounding to nearest. */
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    @JvmStatic
    fun logMcsDebug(message: String) {
        Logger.debug("McsPush", message)
    }

    @JvmStatic
    fun logMcsDebugWithTag(tag: String, message: String) {
        Logger.debug("McsPush-$tag", message)
    }

    @JvmStatic
    fun logMcsError(message: String) {
        Logger.error("McsPush", message)
    }

    /** A push status number sent as text; 0 when it is not a number. */
    @JvmStatic
    fun parseStatus(content: String?): Int = content?.trim()?.toIntOrNull() ?: 0

    @JvmStatic
    fun createTextResponse(status: Int, text: String): WebResourceResponse =
        WebResourceResponse("text/plain", "utf-8", status, reasonPhrase(status), emptyMap(), ByteArrayInputStream(text.toByteArray(Charsets.UTF_8)))

    @JvmStatic
    fun createJsonResponse(status: Int, json: JSONObject): WebResourceResponse =
        WebResourceResponse("application/json", "utf-8", status, reasonPhrase(status), emptyMap(), ByteArrayInputStream(json.toString().toByteArray(Charsets.UTF_8)))

    @JvmStatic
    fun createStreamResponse(mimeType: String, stream: InputStream): WebResourceResponse =
        WebResourceResponse(mimeType, null, 200, "OK", emptyMap(), stream)

    private fun reasonPhrase(status: Int): String = when (status) {
        200 -> "OK"
        400 -> "Bad Request"
        403 -> "Forbidden"
        404 -> "Not Found"
        else -> if (status >= 500) "Internal Server Error" else "Status $status"
    }

    /** Calls a no-argument static Boolean method of OpenCVLoader by name, e.g. "initLocal". */
    @JvmStatic
    fun invokeOpenCvFlag(methodName: String): Boolean =
        OpenCVLoader::class.java.getMethod(methodName).invoke(null) as Boolean

    /** The original photo of a photo folder: orig.jpg, else orig.png; empty files do not count. */
    @JvmStatic
    fun findOriginalPhoto(photoDir: File): File? =
        listOf(File(photoDir, "orig.jpg"), File(photoDir, "orig.png")).firstOrNull { it.isFile && it.length() > 0L }

    @JvmStatic
    fun findOrigPng(photoDir: File): File? = File(photoDir, "orig.png").takeIf { it.isFile && it.length() > 0L }

    /** True for the stored original of a capture (orig.jpg, orig.png or orig.exr). */
    @JvmStatic
    fun isOriginalImageFile(file: File): Boolean = file.name == "orig.jpg" || file.name == "orig.png" || file.name == "orig.exr"

    /** The format of encoded image bytes by their signature: JPEG or PNG, else null. */
    @JvmStatic
    fun detectImageFormat(bytes: ByteArray): ImageFileFormat? {
        if (bytes.size >= 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte()) {
            return ImageFileFormat.JPEG
        }
        val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
        if (bytes.size >= 8 && (0 until 8).all { bytes[it] == png[it] }) return ImageFileFormat.PNG
        return null
    }

    /** The format of an image file by its first bytes; null when unreadable or unknown. */
    @JvmStatic
    fun detectImageFileType(file: File): ImageFileFormat? = try {
        val header = ByteArray(8)
        val read = FileInputStream(file).use { it.read(header) }
        if (read <= 0) null else detectImageFormat(header.copyOf(read))
    } catch (error: java.io.IOException) {
        null
    }

    /** The key under which a runtime bundle holds a map: its type, trimmed and lowercased. */
    @JvmStatic
    fun normalizeMapType(mapType: String): String = mapType.trim().lowercase(Locale.US)

    /**
     * Identifies what a record shows: id, edit time, the file it resolves to (path, size, time)
     * and whether that file is mirrored. Equal keys mean the same picture.
     */
    @JvmStatic
    fun contentKey(record: PolaroidRecord): String {
        val selection = record.resolveFile()
        val file = selection.file
        return "${record.id}:${record.modifiedAtMillis}:${file.absolutePath}:${file.length()}:${file.lastModified()}:" +
            if (selection.mirrorHorizontal) 1 else 0
    }

    /** Turns and mirrors a bitmap as an EXIF orientation says; the same bitmap when it is normal. */
    @JvmStatic
    fun applyExifOrientation(bitmap: Bitmap, exifOrientation: Int): Bitmap {
        val matrix = Matrix()
        when (exifOrientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(-90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            else -> return bitmap
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /** Loads a camera-mode .cube LUT, checked against the hash and domain its descriptor names. */
    @JvmStatic
    fun loadCameraLut(context: Context, resource: ResourceDescriptor): CubeLutData = CubeLutLoader.load(
        context,
        requireNotNull(resource.path) { "LUT ${resource.id} has no path" },
        resource.canonicalSha256,
        requireNotNull(resource.domainMin) { "LUT ${resource.id} has no domain" }.map { (it as Number).toFloat() }.toFloatArray(),
        requireNotNull(resource.domainMax) { "LUT ${resource.id} has no domain" }.map { (it as Number).toFloat() }.toFloatArray(),
    )

    /**
     * The post-process of a camera mode: the RAW looks and the plain original through the RAW
     * pipeline, every other look through its normal-camera processor.
     */
    @JvmStatic
    fun createColorMatrixFilter(definition: CameraModeDefinition): ProcessingStep = when (definition.postProcess) {
        FilterEffect.CCDR -> RawPipelineStrategy(definition, 1)
        FilterEffect.FUJI_R -> RawPipelineStrategy(definition, 2)
        FilterEffect.STREET_R -> RawPipelineStrategy(definition, 3)
        FilterEffect.PNS -> NormalCameraPhotoProcessor(definition)
        FilterEffect.MUSE -> CameraModePhotoProcessor(definition)
        FilterEffect.GOLDEN -> NormalCameraProcessor(definition)
        FilterEffect.SNOW -> SnowPhotoProcessor(definition)
        FilterEffect.SKY -> NormalPhotoProcessor(definition)
        FilterEffect.HAPPY -> NormalCameraProcessor2(definition)
        else -> RawPipelineStrategy(definition, 0)
    }

    /** Reads back a task that RelightModelTask.toJson wrote. */
    @JvmStatic
    fun parseTaskFromJson(json: JSONObject): RelightModelTask {
        fun optString(name: String): String? = if (json.isNull(name)) null else json.getString(name)
        fun optLong(name: String): Long? = if (json.isNull(name)) null else json.getLong(name)
        val queryChipset = optString("queryChipset")
        val parts = json.getJSONArray("partIdentities")
        return RelightModelTask(
            taskId = json.getString("taskId"),
            state = ModelVersion.valueOf(json.getString("state")),
            mode = DownloadPriority.valueOf(json.getString("mode")),
            taskEnvironment = json.getString("taskEnvironment"),
            queryChipset = queryChipset,
            cpuFallbackAttempted = json.getBoolean("cpuFallbackAttempted"),
            modelInfoSnapshot = json.optJSONObject("modelInfoSnapshot")
                ?.let { ModelEnvelopes.parseEnvelope(it, JsonSource.CACHE, queryChipset) },
            chipType = optString("chipType"),
            modelName = optString("modelName"),
            versionCode = optLong("versionCode"),
            currentFileIndex = json.getInt("currentFileIndex"),
            partIdentities = (0 until parts.length()).map { index ->
                val part = parts.getJSONObject(index)
                RelightModelPartIdentity(part.getString("fileName"), part.getLong("fileSizeBytes"), part.getString("sha256"))
            },
            rangeUnsupportedDownloadUrl = optString("rangeUnsupportedDownloadUrl"),
            mobileConsentVersionCode = optLong("mobileConsentVersionCode"),
            automaticRetryAvailable = json.getBoolean("automaticRetryAvailable"),
            failureProcessCounted = json.getBoolean("failureProcessCounted"),
            waitingReason = optString("waitingReason")?.let { WaitingReason.valueOf(it) },
            failedFromState = optString("failedFromState")?.let { ModelVersion.valueOf(it) },
            failureReason = optString("failureReason")?.let { FailureReason.valueOf(it) },
        )
    }

    /** A centred dialog text: the title in medium weight, the message in regular and dimmer. */
    @JvmStatic
    fun createDialogTextView(context: Context, textRes: Int, title: Boolean): TextView = TextView(context).apply {
        setText(textRes)
        setTextColor(if (title) 0xFFF2F2F2.toInt() else 0xCCF2F2F2.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.common_dialog_text_size))
        typeface = Typeface.create(if (title) "sans-serif-medium" else "sans-serif", Typeface.NORMAL)
        gravity = Gravity.CENTER
    }

    @JvmStatic
    fun createDialogButton(context: Context, labelRes: Int, primary: Boolean): TextView =
        createDialogButton(context, context.getText(labelRes), primary)

    /**
     * A dialog button: the primary one filled with the primary action colour, the other a faint
     * fill with a 1dp outline.
     */
    @JvmStatic
    fun createDialogButton(context: Context, label: CharSequence, primary: Boolean): TextView = TextView(context).apply {
        text = label
        setTextColor(ContextCompat.getColor(context, R.color.settings_primary_text))
        setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.common_dialog_text_size))
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        gravity = Gravity.CENTER
        isClickable = true
        isFocusable = true
        val strokeWidth = if (primary) 0 else dpToPx(context, 1)
        background = GradientDrawable().apply {
            setColor(if (primary) ContextCompat.getColor(context, R.color.settings_primary_action) else Color.argb(26, 255, 255, 255))
            cornerRadius = context.resources.getDimensionPixelSize(R.dimen.common_dialog_corner_radius).toFloat()
            if (strokeWidth > 0) setStroke(strokeWidth, Color.argb(20, 255, 255, 255))
        }
    }

    // ---- zoom ----

    /**
     * How a zoom decision is applied on its lens: with a zoom ratio range (API 30+) as
     * CONTROL_ZOOM_RATIO (status 1), else as a centred SCALER_CROP_REGION of the active array
     * (status 2); without a lens the framing is kept (status 3). The zoom on the lens is the
     * requested zoom over the lens's ratio to the wide anchor (the RAW route's device zoom when
     * there is one), never below 1; the logical camera itself takes the requested zoom.
     */
    @JvmStatic
    fun resolveCropState(request: ZoomRequest, decision: SettingsEntry): CropState {
        val state = CropState()
        val lens = decision.value as? FocalLengthRecord ?: decision.route()?.value as? FocalLengthRecord
        val table = request.focalTable
        if (lens == null || table == null) {
            state.status = 3
            return state
        }
        val zoom = request.zoom.takeIf { it.isFinite() && it > 0f } ?: 1f
        val route = decision.plan as? RawZoomCaptureRoute
        val lensZoom = route?.deviceZoom ?: max(1f, zoom / table.baseRatio(lens))
        val lensInfo = request.lensInfo
        val ratioRange = lensInfo?.zoomRange
        state.applyZoom = true
        if (request.params.sdkLevel >= 30 && ratioRange != null) {
            val onLogical = lensInfo.logicalMultiCamera && lens.cameraId == lensInfo.cameraId
            val ratio = if (onLogical && route == null) zoom else lensZoom
            state.status = 1
            state.zoomRatio = ratio.coerceIn(ratioRange.lower as Float, ratioRange.upper as Float)
            state.clearCropRegion = true
        } else {
            state.status = 2
            state.zoomRatio = lensZoom
            state.clearZoomRatio = request.params.sdkLevel >= 30
            val active = request.activeArrayRegion ?: request.sensorRegion
            if (active != null) {
                val width = (active.width() / lensZoom).roundToInt()
                val height = (active.height() / lensZoom).roundToInt()
                val left = active.left + (active.width() - width) / 2
                val top = active.top + (active.height() - height) / 2
                state.cropRegion = CropRect(left, top, left + width, top + height)
            }
        }
        return state
    }

    // ---- photo canvas ----

    /**
     * The post-process canvas of a portrait (or square) source for an output ratio: 3:4 and
     * squarer ratios get a 1080 px short edge, narrower ones a 1440 px long edge. Capture input
     * is centre-cropped to the ratio and scaled by lanczosScale (crop offsets in source pixels);
     * imported input keeps its own aspect and is only brought to that size.
     */
    @JvmStatic
    fun createNormalCanvasTransform(
        ratio: OutputRatio,
        sourceWidth: Int,
        sourceHeight: Int,
        scalingMode: InputScalingMode,
    ): PhotoCanvasSpec {
        if (scalingMode == InputScalingMode.ImportedSourcePreservingAspect) {
            val size = LumaUtils.computeTargetSize(sourceWidth, sourceHeight)
            return PhotoCanvasSpec(size.width, size.height, size.width.toFloat() / sourceWidth, 0f, 0f, scalingMode)
        }
        val short = ratio.shortSide.toFloat()
        val long = ratio.longSide.toFloat()
        val (targetWidth, targetHeight) = if (short / long >= 0.75f) {
            1080 to (1080 * long / short).roundToInt()
        } else {
            (1440 * short / long).roundToInt() to 1440
        }
        // The largest centred region of the source with the output's aspect.
        val cropWidth = min(sourceWidth.toFloat(), sourceHeight * short / long)
        val cropHeight = cropWidth * long / short
        return PhotoCanvasSpec(
            targetWidth,
            targetHeight,
            targetWidth / cropWidth,
            (sourceWidth - cropWidth) / 2f,
            (sourceHeight - cropHeight) / 2f,
            scalingMode,
        )
    }

    // ---- creative overlays ----

    /**
     * The watermark preview of a bitmap: a mutable copy with the Retro Sparkle stars and, in
     * timestamp mode (1), the date stamp drawn on top.
     */
    @JvmStatic
    fun renderWithEffects(context: Context, source: Bitmap, params: EditParams, sparkle: RetroSparkleSnapshot?): Bitmap {
        val bitmap = source.copy(Bitmap.Config.ARGB_8888, true)
        if (sparkle != null) drawSparkleOverlay(context, bitmap, sparkle)
        if (params.mode == 1) {
            TimestampOverlay.drawTimestamp(context, Canvas(bitmap), bitmap.width, bitmap.height, params.timestampMillis)
        }
        return bitmap
    }

    /**
     * Draws the frozen Retro Sparkle stars onto the bitmap in place. Star positions and sizes are
     * fractions of the preview (top-left origin, size of the short edge); they are turned by the
     * capture rotation and mirrored when the output's mirroring differs from the preview's.
     */
    @JvmStatic
    fun drawSparkleOverlay(context: Context, bitmap: Bitmap, snapshot: RetroSparkleSnapshot) {
        val canvas = Canvas(bitmap)
        val width = bitmap.width.toFloat()
        val height = bitmap.height.toFloat()
        val shortEdge = min(width, height)
        val rotation = ((snapshot.captureRotationDegrees % 360) + 360) % 360
        val mirror = snapshot.previewMirrored != snapshot.outputMirrored
        for (star in snapshot.stars) {
            val drawable = ContextCompat.getDrawable(context, star.materialDrawableRes)?.mutate() ?: throw IllegalArgumentException("asset_missing")
            var x = star.centerX
            var y = star.centerY
            if (mirror) x = 1f - x
            val turned = when (rotation) {
                90 -> (1f - y) to x
                180 -> (1f - x) to (1f - y)
                270 -> y to (1f - x)
                else -> x to y
            }
            val size = star.sizePx * shortEdge
            val half = (size / 2f).roundToInt()
            canvas.save()
            canvas.translate(turned.first * width, turned.second * height)
            canvas.rotate(star.rotationDegrees + rotation)
            drawable.setBounds(-half, -half, half, half)
            drawable.alpha = (star.opacity.coerceIn(0f, 1f) * 255).roundToInt()
            drawable.draw(canvas)
            canvas.restore()
        }
    }
}

/** An image encoding the app stores: its format name, MIME type and original file name. */
enum class ImageFileFormat(val format: String, val mimeType: String, val fileName: String) {
    JPEG("jpeg", "image/jpeg", "orig.jpg"),
    PNG("png", "image/png", "orig.png"),
}
