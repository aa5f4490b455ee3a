package app.imaging

import ai.ellalin.lumaq.R
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.Half
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.exifinterface.media.ExifInterface
import android.os.Build
import animal.collage.snapshot.AnimalCoPhotoCodec
import animal.collage.snapshot.CreativeEffectId
import animal.collage.snapshot.CreativeHandler
import animal.collage.snapshot.CreativeSnapshotCodecRegistry
import animal.collage.snapshot.PostcardSnapshotCodecV1
import animal.collage.snapshot.RetroSparkleStrategy
import animal.collage.snapshot.StarCollageCodec
import app.camera.FocalLengthRecord
import app.camera.RawZoomCaptureRoute
import app.image.ImageLayerRenderer
import app.image.MaterialsFallbackLoader
import app.image.NativeBridgeHandler
import app.image.PreviewBitmapRenderer
import app.image.RetroSparkleAssets
import app.image.ShapeLayerRenderer
import app.album2.PreviewSemanticsLambda
import app.postcard.ValueMapper
import app.relight.ModelCatalog
import java.util.Locale
import kotlin.math.abs
import pelnerex.gallery.AssetCacheStore
import zoom.ZoomRequest
import app.camera6.FilterEffect
import app.filter.PolaroidImageSelection
import app.filter.PolaroidRecord
import app.relight.RelightImageSize
import app.render.DngOrientation
import app.render.WorkingColorSpace
import app.ui.common.CornerOutlineProvider
import eightbitlab.com.blurview.BlurTarget
import eightbitlab.com.blurview.BlurView
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.roundToInt

/** Image file, bitmap and window helpers shared by the album, camera and relight screens. */
object ImageUtils {

    /**
     * Push message extras. The push service in this build hands its extras over as plain text,
     * so they are returned as they are.
     */
    @JvmStatic
    fun decryptString(value: String?): String? = value

    /** The file at path when it is a non-empty regular file; null otherwise. */
    @JvmStatic
    fun existingFile(path: String?): File? = path?.let(::File)?.takeIf(::isUsableFile)

    @JvmStatic
    fun isUsableFile(file: File): Boolean = file.isFile && file.length() > 0L

    /** The record's creative_v2.json when it has one. */
    @JvmStatic
    fun findCreativeV2File(record: PolaroidRecord): File? =
        record.photoDirectoryPath?.let { File(it, "creative_v2.json") }?.takeIf(::isUsableFile)

    /**
     * The selection for one of the record's files. Only the stored original of a mirrored capture
     * still needs the mirror; every derived file was written mirrored already.
     */
    @JvmStatic
    fun buildRecord(record: PolaroidRecord, file: File): PolaroidImageSelection =
        PolaroidImageSelection(file, record.lrMirror == 1 && RelightSupport.isOriginalImageFile(file))

    /** Packs a white of the given alpha, as used for glows. */
    @JvmStatic
    fun packColorArgb(alpha: Int): Int = Color.argb(alpha, 255, 255, 255)

    /** A positive finite value, else 1 (the neutral gain). */
    @JvmStatic
    fun sanitizePositive(value: Float): Float = if (value.isFinite() && value > 0f) value else 1f

    /** EXIF orientations 5 to 8 turn the image by 90 degrees, so width and height swap. */
    @JvmStatic
    fun isTransposedOrientation(orientation: Int): Boolean = orientation in 5..8

    /** The RAW looks develop their own DNG: FUJI_R, CCDR and STREET_R. */
    @JvmStatic
    fun isRawLookSpec(spec: FilterEffect): Boolean =
        spec == FilterEffect.FUJI_R || spec == FilterEffect.CCDR || spec == FilterEffect.STREET_R

    /** CCDR (cm_003) develops in Display P3; every other mode in extended sRGB. */
    @JvmStatic
    fun colorModeFor(modeId: String): WorkingColorSpace =
        if (modeId == "cm_003") WorkingColorSpace.DisplayP3 else WorkingColorSpace.ExtendedSrgb

    /** A DNG is a TIFF: "II*\0" (little endian) or "MM\0*" (big endian). */
    @JvmStatic
    fun isDngData(bytes: ByteArray?): Boolean {
        if (bytes == null || bytes.size < 8) return false
        val little = bytes[0] == 'I'.code.toByte() && bytes[1] == 'I'.code.toByte() && bytes[2].toInt() == 42 && bytes[3].toInt() == 0
        val big = bytes[0] == 'M'.code.toByte() && bytes[1] == 'M'.code.toByte() && bytes[2].toInt() == 0 && bytes[3].toInt() == 42
        return little || big
    }

    /** A TIFF whose first directory carries the DNGVersion tag (0xC612). */
    @JvmStatic
    fun isValidDng(bytes: ByteArray): Boolean {
        if (!isDngData(bytes)) return false
        return try {
            val buffer = ByteBuffer.wrap(bytes)
            buffer.order(if (bytes[0] == 'I'.code.toByte()) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)
            val ifd = buffer.getInt(4)
            if (ifd < 8 || ifd + 2 > bytes.size) return false
            val count = buffer.getShort(ifd).toInt() and 0xFFFF
            (0 until count).any { index ->
                val entry = ifd + 2 + index * 12
                entry + 12 <= bytes.size && (buffer.getShort(entry).toInt() and 0xFFFF) == 0xC612
            }
        } catch (error: IndexOutOfBoundsException) {
            false
        }
    }

    /**
     * The EXIF orientation of a DNG as rotation degrees and mirror flag; the developed image turns
     * by the same degrees as the raw one.
     */
    @JvmStatic
    fun exifOrientationInfo(exifOrientation: Int): DngOrientation {
        val degrees = when (exifOrientation) {
            ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_TRANSPOSE -> 90
            ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_FLIP_VERTICAL -> 180
            ExifInterface.ORIENTATION_ROTATE_270, ExifInterface.ORIENTATION_TRANSVERSE -> 270
            else -> 0
        }
        val mirrored = exifOrientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL ||
            exifOrientation == ExifInterface.ORIENTATION_FLIP_VERTICAL ||
            exifOrientation == ExifInterface.ORIENTATION_TRANSPOSE ||
            exifOrientation == ExifInterface.ORIENTATION_TRANSVERSE
        return DngOrientation(exifOrientation, degrees, degrees, mirrored)
    }

    /** Turns and mirrors a decoded bitmap as the file's EXIF orientation says. */
    @JvmStatic
    fun applyExifOrientation(bitmap: Bitmap, file: File): Bitmap {
        val orientation = try {
            ExifInterface(file.absolutePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (error: IOException) {
            ExifInterface.ORIENTATION_NORMAL
        }
        return RelightSupport.applyExifOrientation(bitmap, orientation)
    }

    /** Width and height of an image file, read from its header only; null when unreadable. */
    @JvmStatic
    fun readImageInfo(file: File): RelightImageSize? {
        if (file.extension.equals("exr", ignoreCase = true)) {
            return runCatching { readExrSize(file) }.getOrNull()?.let { RelightImageSize(it.width, it.height) }
        }
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, options)
        if (options.outWidth <= 0 || options.outHeight <= 0) return null
        return RelightImageSize(options.outWidth, options.outHeight)
    }

    /**
     * Decodes a selection with its longer edge at most maxEdge (sampled by powers of two), in its
     * EXIF orientation and mirrored when the selection asks for it.
     */
    @JvmStatic
    fun loadSelectionBitmap(selection: PolaroidImageSelection, maxEdge: Int): Bitmap {
        val file = selection.file
        val decoded = if (file.extension.equals("exr", ignoreCase = true)) {
            decodeExrBitmap(file, maxEdge)
        } else {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("Decode image bounds failed: ${file.absolutePath}")
            var sample = 1
            while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxEdge) sample *= 2
            val raw = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
                ?: throw IOException("Decode image failed: ${file.absolutePath}")
            applyExifOrientation(raw, file).also { if (it !== raw) raw.recycle() }
        }
        if (!selection.mirrorHorizontal) return decoded
        val mirrored = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, Matrix().apply { preScale(-1f, 1f) }, true)
        if (mirrored !== decoded) decoded.recycle()
        return mirrored
    }

    /**
     * Writes the selected image of a record into the shared cache folder the file provider serves,
     * mirrored when the selection asks for it, and returns that file.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun prepareShareFile(activity: Context, record: PolaroidRecord, sourceFile: PolaroidImageSelection): File {
        val source = sourceFile.file
        if (!isUsableFile(source)) throw IOException("Share source is missing: ${source.absolutePath}")
        val dir = File(activity.cacheDir, "share")
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("Failed to create ${dir.absolutePath}")
        val isPng = source.extension.equals("png", ignoreCase = true)
        val target = File(dir, "LumaQ_${record.id}." + if (isPng) "png" else "jpg")
        if (!sourceFile.mirrorHorizontal && !source.extension.equals("exr", ignoreCase = true)) {
            source.copyTo(target, overwrite = true)
            return target
        }
        val bitmap = loadSelectionBitmap(sourceFile, Int.MAX_VALUE)
        try {
            target.outputStream().use { output ->
                val format = if (isPng) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
                if (!bitmap.compress(format, 95, output)) throw IOException("Encode share image failed")
            }
        } finally {
            bitmap.recycle()
        }
        return target
    }

    /** Puts the screen content into the blur target that dialogs and panels blur. */
    @JvmStatic
    fun wrapInBlurTarget(activity: Activity, content: View): View {
        val target = BlurTarget(activity)
        target.id = R.id.target
        target.addView(content, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return target
    }

    /** A blur target holding one child. */
    @JvmStatic
    fun createBlurTarget(activity: Activity, child: View): BlurTarget {
        val target = BlurTarget(activity)
        target.addView(child, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return target
    }

    /** A rounded blur panel over target, with the common dialog radius and a dark tint. */
    @JvmStatic
    fun createBlurView(activity: Activity, target: BlurTarget, radius: Float): BlurView {
        val view = BlurView(activity)
        view.setupWith(target).setBlurRadius(radius).setBlurAutoUpdate(true)
        view.setOverlayColor(0x66000000)
        view.outlineProvider = CornerOutlineProvider(activity.resources.getDimension(R.dimen.common_dialog_corner_radius), 4)
        view.clipToOutline = true
        return view
    }

    /** The panel behind a dialog: a blur of the activity content, or a dark fill without one. */
    @JvmStatic
    fun createBlurBackground(context: Context): View {
        val activity = context as? Activity
        val target = activity?.findViewById<BlurTarget>(R.id.target)
        if (target == null) {
            return View(context).apply { setBackgroundColor(0xE6161616.toInt()) }
        }
        return createBlurView(activity, target, 24f)
    }

    /** Wraps dialog content in the blurred, rounded dialog panel. */
    @JvmStatic
    fun wrapDialogContent(activity: Activity, content: View): View {
        val panel = createBlurBackground(activity) as? ViewGroup ?: FrameLayout(activity).apply {
            background = GradientDrawable().apply {
                setColor(0xE6161616.toInt())
                cornerRadius = activity.resources.getDimension(R.dimen.common_dialog_corner_radius)
            }
        }
        panel.addView(content, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return panel
    }

    /** Gives the dialog window a transparent background and the given width. */
    @JvmStatic
    fun setDialogWidth(dialog: Dialog, width: Int) {
        val window = dialog.window ?: return
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /** The data window size of an OpenEXR file, read from its header. */
    @JvmStatic
    @Throws(IOException::class)
    fun readExrDataWindow(stream: RandomAccessFile, file: File): Size {
        stream.seek(0)
        val header = ExrHeader.read(stream, file)
        return Size(header.width, header.height)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun readExrSize(file: File): Size = RandomAccessFile(file, "r").use { readExrDataWindow(it, file) }

    /** Decodes an EXR (the uncompressed HALF scanline files this app writes) to sRGB, maxEdge at most. */
    @JvmStatic
    @Throws(IOException::class)
    fun decodeExrBitmap(file: File, maxEdge: Int): Bitmap = RandomAccessFile(file, "r").use { stream ->
        val header = ExrHeader.read(stream, file)
        var step = 1
        while (max(header.width, header.height) / step > maxEdge) step++
        val outWidth = (header.width + step - 1) / step
        val outHeight = (header.height + step - 1) / step
        val offsets = LongArray(header.height) { readLongLe(stream) }
        val channelCount = header.channels.size
        val line = ByteArray(header.width * channelCount * 2)
        val pixels = IntArray(outWidth * outHeight)
        val red = header.channels.indexOf("R")
        val green = header.channels.indexOf("G")
        val blue = header.channels.indexOf("B")
        val alpha = header.channels.indexOf("A")
        if (red < 0 || green < 0 || blue < 0) throw IOException("EXR lacks RGB channels: ${file.absolutePath}")
        val lineBuffer = ByteBuffer.wrap(line).order(ByteOrder.LITTLE_ENDIAN)
        for (outY in 0 until outHeight) {
            stream.seek(offsets[outY * step] + 8)
            stream.readFully(line)
            for (outX in 0 until outWidth) {
                val x = outX * step
                fun sample(channel: Int): Float = Half.toFloat(lineBuffer.getShort((channel * header.width + x) * 2))
                val a = if (alpha >= 0) (sample(alpha).coerceIn(0f, 1f) * 255f).roundToInt() else 255
                pixels[outY * outWidth + outX] = Color.argb(a, toSrgb8(sample(red)), toSrgb8(sample(green)), toSrgb8(sample(blue)))
            }
        }
        Bitmap.createBitmap(pixels, outWidth, outHeight, Bitmap.Config.ARGB_8888)
    }

    private fun toSrgb8(linear: Float): Int {
        val value = if (linear.isNaN()) 0f else linear.coerceIn(0f, 1f)
        val encoded = if (value <= 0.0031308f) value * 12.92f else 1.055f * Math.pow(value.toDouble(), 1.0 / 2.4).toFloat() - 0.055f
        return (encoded * 255f).roundToInt().coerceIn(0, 255)
    }

    private fun readIntLe(stream: RandomAccessFile): Int = Integer.reverseBytes(stream.readInt())

    private fun readLongLe(stream: RandomAccessFile): Long = java.lang.Long.reverseBytes(stream.readLong())

    private fun readCString(stream: RandomAccessFile): String {
        val bytes = StringBuilder()
        while (true) {
            val b = stream.read()
            if (b <= 0) break
            bytes.append(b.toChar())
        }
        return bytes.toString()
    }

    /** The parts of an EXR header the decoder reads: data window and channel names in file order. */
    private class ExrHeader(val width: Int, val height: Int, val channels: List<String>) {
        companion object {
            fun read(stream: RandomAccessFile, file: File): ExrHeader {
                if (readIntLe(stream) != 20000630) throw IOException("Not an EXR file: ${file.absolutePath}")
                readIntLe(stream)
                var width = -1
                var height = -1
                val channels = ArrayList<String>()
                while (true) {
                    val name = readCString(stream)
                    if (name.isEmpty()) break
                    readCString(stream)
                    val size = readIntLe(stream)
                    val end = stream.filePointer + size
                    when (name) {
                        "dataWindow" -> {
                            val xMin = readIntLe(stream)
                            val yMin = readIntLe(stream)
                            val xMax = readIntLe(stream)
                            val yMax = readIntLe(stream)
                            width = xMax - xMin + 1
                            height = yMax - yMin + 1
                        }
                        "channels" -> while (true) {
                            val channel = readCString(stream)
                            if (channel.isEmpty()) break
                            stream.skipBytes(16)
                            channels.add(channel)
                        }
                    }
                    stream.seek(end)
                }
                if (width <= 0 || height <= 0) throw IOException("EXR data window is missing: ${file.absolutePath}")
                return ExrHeader(width, height, channels)
            }
        }
    }

    // ---- creative plugins ----

    /**
     * The creative plugin registry the renderers use: primary is the snapshot codec registry
     * (Retro Sparkle, star collage, postcard, animal co-photo), secondary the handler of each
     * effect id.
     */
    @JvmStatic
    fun createPluginRegistry(context: Context): NativeBridgeHandler {
        val appContext = context.applicationContext
        val codecs = CreativeSnapshotCodecRegistry(
            listOf(
                RetroSparkleStrategy,
                StarCollageCodec,
                PostcardSnapshotCodecV1,
                AnimalCoPhotoCodec,
            ),
        )
        val assets = AssetCacheStore(
            File(appContext.filesDir, "AnimalCoMaterialAssets"),
            PreviewSemanticsLambda(appContext, 1),
            ValueMapper(12),
        )
        val handlers: List<CreativeHandler> = listOf(
            ImageLayerRenderer(appContext, RetroSparkleAssets()),
            ShapeLayerRenderer(),
            ImageLayerRenderer(MaterialsFallbackLoader(appContext, 0)),
            PreviewBitmapRenderer(assets, false),
        )
        val byEffect = LinkedHashMap<CreativeEffectId, CreativeHandler>()
        for (handler in handlers) byEffect[handler.key.creativeType] = handler
        return NativeBridgeHandler(codecs, byEffect, 0)
    }

    // ---- device ----

    /**
     * The Qualcomm chipset whose relight model variant the catalog holds (for example "SM8650"),
     * from Build.SOC_MODEL (API 31+); null on other chips and older systems.
     */
    @JvmStatic
    fun detectVariantName(): String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
        val soc = Build.SOC_MODEL?.trim()?.uppercase(Locale.US) ?: return null
        if (!Regex("SM\\d{4}").matches(soc)) return null
        return soc.takeIf { it in ModelCatalog.models }
    }

    /**
     * The Xiaomi 15 (device "dada") with its multi-lens rear camera, whose ultra-wide and wide
     * lenses get their own calibration keys and zoom blending.
     */
    @JvmStatic
    fun isXiaomiDevice(manufacturer: String?, brand: String?, model: String?, device: String?, multiLensRear: Boolean): Boolean {
        if (!multiLensRear) return false
        val maker = "xiaomi".equals(manufacturer, ignoreCase = true) || "xiaomi".equals(brand, ignoreCase = true)
        if (!maker) return false
        if ("dada".equals(device, ignoreCase = true)) return true
        val m = model?.trim()?.uppercase(Locale.US) ?: return false
        return m == "XIAOMI 15" || m.startsWith("24129PN74")
    }

    /** Zoom between the lenses is blended on the Xiaomi 15 back camera. */
    @JvmStatic
    fun needsXmZoomBlending(request: ZoomRequest): Boolean {
        val p = request.params ?: return false
        return request.isBackCamera && isXiaomiDevice(p.manufacturer, p.brand, p.model, p.device, p.isMultiLensRearCamera)
    }

    /**
     * True when the request names a physical lens of its own (a discrete lens choice with a
     * focal hint), which then wins over the focal-table routing.
     */
    @JvmStatic
    fun detectsSuper1xFirstDiscrete(request: ZoomRequest): Boolean {
        val id = request.cameraId ?: return false
        val lens = request.lensInfo ?: return false
        return request.focalHint > 0f && lens.isIndependentPhysical(id)
    }

    /** The record of [cameraId] whose base focal is closest to [focal]; null when it has none. */
    @JvmStatic
    fun findClosestLens(request: ZoomRequest, cameraId: String, focal: Float): FocalLengthRecord? {
        val table = request.focalTable ?: return null
        var best: FocalLengthRecord? = null
        for (record in table.records) {
            if (record.cameraId != cameraId) continue
            if (best == null || abs(record.baseFocal - focal) < abs(best.baseFocal - focal)) best = record
        }
        return best
    }

    /**
     * Huawei back cameras capture RAW with flash through the logical camera: the home record of
     * the main (logical) camera for a RAW request, null on other devices or requests.
     */
    @JvmStatic
    fun findHuaweiLens(request: ZoomRequest): FocalLengthRecord? {
        val p = request.params ?: return null
        val huawei = "huawei".equals(p.manufacturer, ignoreCase = true) || "huawei".equals(p.brand, ignoreCase = true)
        if (!huawei || !request.isBackCamera || !request.isRawCapture || !request.logicalMultiCamera) return null
        val table = request.focalTable ?: return null
        val lens = request.lensInfo ?: return null
        return lens.homeRecord(table)?.takeIf { it.enabled }
    }

    /**
     * The RAW route of a zoom on the request's camera, back or front: RAW frames come from one
     * physical lens at its native field of view, so the lens is the longest one not beyond the zoom
     * (the widest below all; a front camera's single lens), and the rest of the zoom is a software
     * crop. Null without a usable focal table.
     */
    @JvmStatic
    fun buildLensSelection(request: ZoomRequest): RawZoomCaptureRoute? {
        val table = request.focalTable ?: return null
        if (table.records.isEmpty()) return null
        val zoom = request.zoom.takeIf { it.isFinite() && it > 0f } ?: 1f
        var chosen: FocalLengthRecord? = null
        var chosenRatio = 0f
        var widest: FocalLengthRecord? = null
        var widestRatio = Float.MAX_VALUE
        for (record in table.records) {
            val ratio = table.baseRatio(record)
            if (ratio < widestRatio) {
                widest = record
                widestRatio = ratio
            }
            if (ratio <= zoom + 0.001f && ratio > chosenRatio) {
                chosen = record
                chosenRatio = ratio
            }
        }
        if (chosen == null) {
            chosen = widest ?: return null
            chosenRatio = widestRatio
        }
        val crop = max(1f, zoom / chosenRatio)
        return RawZoomCaptureRoute(zoom, chosenRatio, 1f, crop, chosen.cameraId, true, "raw_physical_lens")
    }

    /**
     * Releases the RAW developer's GL context and renderer (GpuRawContext) on its own thread and
     * waits until that is done; the next RAW develop creates them again.
     */
    @JvmStatic
    fun shutdownPools() {
        gpu.raw.GpuRawContext.executor.submit(app.camera.creative.CleanupRunnable(8)).get()
    }
}
