/*
 * Gathers helpers for the camera and album screens: layout math that turns screen size, density
 * and insets into pixel frames, thumbnail encoding, BlurView setup and log archiving.
 * computeLayout relies on animalScaledPx and computeSheetHeight, which share a width factor that
 * shrinks dp values on screens narrower than 393dp and never enlarges them. collectLogFiles fills
 * the ArrayList<FileEntry> that writeZip streams into one archive. The only shared state is
 * FilterCacheManager.modesByEnvironment, which getIconCacheManager locks.
 */
package app.album

import ai.ellalin.lumaq.CameraCaptureActivity
import ai.ellalin.lumaq.R
import app.analytics.InitResult
import app.analytics.ResultCode
import android.content.Context
import android.graphics.Bitmap
import android.util.TypedValue
import androidx.core.content.ContextCompat
import app.camera6.CameraModeIconStore
import app.camera6.OutputRatio
import app.camera6.CameraViewHolder
import camera.FeedbackEdge
import app.camera6.FeedbackOrientation
import app.camera6.FilterCacheManager
import app.camera6.HttpDownloader
import app.camera6.IntFrame
import app.camera6.MainCameraLayout
import app.camera6.MainCameraLayoutInput
import app.camera6.ModeNameFeedbackLayout
import app.camera6.computeShutterLayout
import app.relight.debug.RuntimeEnvironment
import eightbitlab.com.blurview.BlurTarget
import eightbitlab.com.blurview.BlurView
import pelnerex.gallery.PelneRexIdentity
import app.gesture.model.FrameGeometry
import app.gesture.model.FrameOrientation
import app.gesture.model.NormalizedLandmark2
import app.gesture.model.VisionPoint
import app.gesture.model.VisionSize
import app.logshare.FileEntry
import app.camera.Strings
import app.prefs.SharedPrefsCache
import animal.collage.snapshot.AnimalCoPhotoSnapshot
import text.StringConcat
import app.ui.common.CornerOutlineProvider
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.Arrays
import java.util.Comparator
import java.util.function.Supplier
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object CameraUtils {

    fun toIdentity(snapshot: AnimalCoPhotoSnapshot): PelneRexIdentity =
        PelneRexIdentity(snapshot.playID, snapshot.categoryID, snapshot.themeID, snapshot.materialID)

    /**
     * An inverted range collapses to evMin alone, and a step within 0.0001 of zero is replaced by
     * 1. The current index is then clamped into the new range. Example: evMin -2 and evMax -4 give
     * the range -2..-2 and a disabled slider.
     */
    fun configureExposureSlider(
        viewHolder: CameraViewHolder,
        evMin: Int,
        evMax: Int,
        evStep: Float
    ) {
        val slider = viewHolder.exposureSlider
        slider.minIndex = evMin
        slider.maxIndex = max(evMin, evMax)
        slider.exposureStep = if (abs(evStep) < 0.0001f) 1f else evStep
        slider.currentIndex = slider.currentIndex.coerceIn(slider.minIndex, slider.maxIndex)
        slider.invalidate()
        // Only enable the slider when there is more than one EV index to choose from.
        viewHolder.exposureSlider.isEnabled = evMax > evMin
    }

    /**
     * Throws on a non-positive size or density. previewDynamicHeight sets the preview bottom, is
     * returned as shutterVisualTop and anchors the shutter when the panel is closed.
     */
    fun computeLayout(input: MainCameraLayoutInput): MainCameraLayout {
        val screenW = input.widthPx
        val moreOpen = input.panelExpanded
        val ratio = input.aspectRatio
        val topBarH = input.safeTopPx
        val screenH = input.heightPx
        val dp = input.density
        if (screenW <= 0 || screenH <= 0) {
            throw IllegalArgumentException("Root size must be positive.")
        }
        require(dp > 0f) { "Density must be positive." }

        // The settings button sits 56dp in from the right and at least 56dp down, lower when the
        // safe top inset is larger.
        val topInset = (56f * dp).roundToInt()
        val topO = max(topInset, topBarH)
        val settingsS = (40f * dp).roundToInt()
        val settingsRect = IntFrame(screenW - topInset, topO, settingsS, settingsS)
        val btnS = (48f * dp).roundToInt()

        val bottomY = screenH - (82f * dp).roundToInt()
        val backRect = IntFrame((24f * dp).roundToInt(), bottomY, btnS, btnS)
        val themeRect = IntFrame(screenW - (72f * dp).roundToInt(), bottomY, btnS, btnS)

        // bottomChromeTop is the higher on screen of two points: 80 scaled dp above the bottom,
        // and one button above the safe bottom inset. Example at 1080x2400, density 3, safe top
        // 100, safe bottom 0: min(2180, 2256) is 2180, and subtracting 308 gives 1872.
        val previewDynamicHeight = when (ratio) {
            OutputRatio.SIXTEEN_BY_NINE -> screenH - (160f * dp).roundToInt()
            else -> {
                val bottomChromeTop =
                    min(
                        screenH - animalScaledPx(input, 80.0f),
                        screenH - input.safeBottomPx - btnS,
                    )
                max(
                    topBarH,
                    bottomChromeTop
                ) - animalScaledPx(input, 112.0f)
            }
        }
        val sheetHeight = computeSheetHeight(dp, screenW, screenH)
        val maxWidth = max(1, screenW - (32f * dp).roundToInt())

        // Ordinals 0, 1 and 2 lay out a 3:4, a 1:1 and a 9:16 preview frame.
        val previewFrame = when (ratio.ordinal) {
            // Width is the available height times 3/4, capped by maxWidth (the screen minus 16dp
            // per side), and height follows from that width. Continuing the example: frameTop is
            // 357 and frameBottom is min(1743, 2400-643-21) = 1736. Then 1379*3/4 rounds to 1034
            // and is capped to 984, giving 984x1312 at x 48.
            0 -> {
                val frameTop = max(animalScaledPx(input, 130.0f), animalScaledPx(input, 64.0f) + topBarH)
                val frameBottom = min(
                    previewDynamicHeight - animalScaledPx(input, 47.0f),
                    screenH - sheetHeight - (7f * dp).roundToInt(),
                )
                val frameW = max(1, min(maxWidth, (max(1, frameBottom - frameTop) * 3f / 4f).roundToInt()))
                val frameH = max(1, (frameW * 4f / 3f).roundToInt())
                IntFrame((screenW - frameW) / 2, frameTop, frameW, frameH)
            }
            // The square is anchored at frameBottom, so when maxWidth caps it the spare space is
            // left above it.
            1 -> {
                val frameTop = animalScaledPx(input, 133.0f) + topBarH
                val frameBottom = previewDynamicHeight - animalScaledPx(input, 104.0f)
                val frameW = max(1, min(maxWidth, (max(1, frameBottom - frameTop) * 1f / 1f).roundToInt()))
                val frameH = max(1, (frameW * 1f / 1f).roundToInt())
                IntFrame((screenW - frameW) / 2, frameBottom - frameH, frameW, frameH)
            }
            // Starts 10dp below the settings button, and its width follows from the height alone.
            2 -> {
                val frameTop = (10f * dp).roundToInt() + (topO + settingsS)
                val frameH = max(1, previewDynamicHeight - (12f * dp).roundToInt() - frameTop)
                val frameW = max(1, (frameH * 9f / 16f).roundToInt())
                IntFrame((screenW - frameW) / 2, frameTop, frameW, frameH)
            }
            else -> throw NoWhenBranchMatchedException()
        }

        val themeSheetRect = IntFrame(0, screenH - sheetHeight, screenW, sheetHeight)

        // With the panel open, the centre sits shutterInSheetTop plus 24dp above the screen
        // bottom, and that offset is at least 8dp. With it closed, the centre sits 40dp below
        // previewDynamicHeight. In both cases the 88dp square is centred on that point.
        val shutter = if (moreOpen) {
            val btnSize = computeShutterLayout(dp, screenW).listHeightPx
            val shutterInSheetTop = max(
                (8f * dp).roundToInt(),
                sheetHeight - btnSize - (103f * dp).roundToInt(),
            )
            screenH - shutterInSheetTop - (24f * dp).roundToInt()
        } else {
            (40f * dp).roundToInt() + previewDynamicHeight
        }.let { shutterBase ->
            val sSize = (88f * dp).roundToInt()
            val sRect = IntFrame(
                (screenW - sSize) / 2,
                shutterBase - (sSize / 2),
                sSize,
                sSize,
            )
            sRect
        }

        return MainCameraLayout(
            preview = previewFrame,
            more = settingsRect,
            importAction = backRect,
            switchAction = themeRect,
            shutterPresentation = shutter,
            shutterVisualTop = previewDynamicHeight,
            shutterScale = if (moreOpen) 0.6f else 1f,
            panel = themeSheetRect,
        )
    }

    /**
     * NoClassDefFoundError is caught before its parent LinkageError, so a missing class gives
     * SDK_UNAVAILABLE and other linkage failures give REQUIRED_API_UNAVAILABLE. A
     * RuntimeException, including a failed cast of a null or wrong-typed result, gives
     * failureCode. Other Errors propagate.
     */
    @JvmStatic
    fun createSafely(failureCode: ResultCode, supplier: Supplier<*>): InitResult {
        return try {
            supplier.get() as InitResult
        } catch (e: NoClassDefFoundError) {
            InitResult(ResultCode.SDK_UNAVAILABLE)
        } catch (e: LinkageError) {
            InitResult(ResultCode.REQUIRED_API_UNAVAILABLE)
        } catch (e: RuntimeException) {
            InitResult(failureCode)
        }
    }

    /**
     * Walks dir depth-first, appending regular files to out and recursing into subdirectories with
     * relativePath plus a slash as the prefix; entries that are neither are skipped. listFiles
     * returns null for an unreadable directory, and the resulting IOException leaves out partly
     * filled.
     */
    @Throws(IOException::class)
    @JvmStatic
    fun collectLogFiles(dir: File, rootPath: String, relativePrefix: String, out: ArrayList<FileEntry>) {
        val files = dir.listFiles() ?: throw IOException("Unable to enumerate log directory")
        @Suppress("UNCHECKED_CAST")
        Arrays.sort(
            files,
            Comparator.comparing(
                com.google.android.material.color.utilities.n_2<File, String>(16)
            )
        )
        for (file in files) {
            // Refuse entries that resolve outside the log root.
            if (!file.canonicalPath
                    .startsWith(com.google.android.gms.internal.mlkit_vision_face_bundled.a_2.o(rootPath)
                        .append(File.separator).toString())
            ) {
                throw IOException("Log directory contains an unsafe path")
            }
            val relativePath = com.google.android.gms.internal.mlkit_vision_face_bundled.a_2.o(relativePrefix)
                .append(file.name).toString()
            if (file.isDirectory) {
                collectLogFiles(file, rootPath, "$relativePath/", out)
            } else if (file.isFile) {
                out.add(FileEntry(file, StringConcat.concat("logs/", relativePath)))
            }
        }
    }

    /**
     * Tries every file even after a failure, then returns an IOException listing the failures
     * instead of throwing it, or null if there were none. A missing file counts as removed. An
     * exception records "unavailable_path" instead of the path.
     */
    @JvmStatic
    fun deleteFiles(vararg files: File): IOException? {
        val failed = ArrayList<String>()
        for (file in files) {
            try {
                if (file.exists() && !file.delete()) {
                    failed.add(file.absolutePath)
                }
            } catch (e: Throwable) {
                failed.add("unavailable_path")
            }
        }
        if (failed.isEmpty()) {
            return null
        }
        return IOException("Unable to remove archive artifacts: $failed")
    }

    /**
     * Adding 0.5 before truncating rounds to nearest, where dipToPixels truncates: 4dp at density
     * 2.625 is 10.5, giving 11 here and 10 there.
     */
    fun dpToPx(context: Context, dp: Int): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    fun dipToPixels(activity: CameraCaptureActivity, dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            activity.resources.displayMetrics
        ).toInt()
    }

    /**
     * Center-crops to a square, scales it to 512x512 and returns JPEG bytes at quality 90; for
     * example, 4000x3000 crops to 3000x3000 at left 500. The caller's bitmap is never recycled,
     * but each intermediate bitmap is, even when a step throws.
     */
    fun encodeThumbnail(bitmap: Bitmap): ByteArray {
        val width = bitmap.width
        val height = bitmap.height
        if (width <= 0 || height <= 0) {
            throw IOException("Invalid thumbnail source size: ${width}x$height")
        }
        val side = min(width, height)
        val left = (width - side) / 2
        val top = (height - side) / 2
        var square = if (left == 0 && top == 0 && side == bitmap.width && side == bitmap.height) {
            bitmap
        } else {
            Bitmap.createBitmap(bitmap, left, top, side, side)
        }
        if (square.width != 512 || square.height != 512) {
            val scaled = try {
                Bitmap.createScaledBitmap(square, 512, 512, true)
            } finally {
                if (square !== bitmap && !square.isRecycled) {
                    square.recycle()
                }
            }
            square = scaled
        }
        try {
            ByteArrayOutputStream(65536).use { stream ->
                if (!square.compress(Bitmap.CompressFormat.JPEG, 90, stream)) {
                    throw IOException("Failed to encode thumbnail JPEG")
                }
                return stream.toByteArray()
            }
        } finally {
            if (square !== bitmap && !square.isRecycled) {
                square.recycle()
            }
        }
    }

    /**
     * Creates at most one manager per environment, lazily, while holding the map's lock, so
     * callers of this method share it. Icons are stored under
     * cacheDir/camera_mode_icons/<environment.key>, and the application context is kept when
     * available.
     */
    fun getIconCacheManager(context: Context, environment: RuntimeEnvironment): FilterCacheManager {
        val instances = FilterCacheManager.modesByEnvironment
        synchronized(instances) {
            var manager = instances[environment]
            if (manager == null) {
                val appContext = context.applicationContext ?: context
                val iconsDir = File(appContext.cacheDir, "camera_mode_icons")
                val environmentDir = File(iconsDir, environment.key)
                val created = FilterCacheManager(appContext, HttpDownloader(), CameraModeIconStore(environmentDir), environment)
                instances[environment] = created
                manager = created
            }
            return manager
        }
    }

    /**
     * Fills the target with a center crop: the frame is scaled by the larger axis ratio and
     * centred, so the overflowing axis gets a negative offset. Example: a 640x480 frame at ordinal
     * 1 becomes 480x640. A 1080x1920 target then gives scale max(2.25, 3) = 3 and an x offset of
     * -180, so x 0.5 maps to 540.
     */
    fun projectLandmark(
        landmark: NormalizedLandmark2,
        geometry: FrameGeometry,
        orientation: FrameOrientation,
        mirrored: Boolean,
        targetSize: VisionSize
    ): VisionPoint {
        val frameW = geometry.width
        val frameH = geometry.height
        val targetW = targetSize.width
        val targetH = targetSize.height
        // The negated comparisons also reject NaN and infinity.
        if (targetW <= 0f || targetH <= 0f || !(abs(targetW) <= Float.MAX_VALUE) || !(abs(targetH) <= Float.MAX_VALUE)) {
            throw IllegalArgumentException("Target size must be finite and positive.")
        }
        // Ordinals 1 and 3 are the rotated orientations that swap width and height.
        val oriented = when (orientation.ordinal) {
            0, 2 -> VisionSize(frameW.toFloat(), frameH.toFloat())
            1, 3 -> VisionSize(frameH.toFloat(), frameW.toFloat())
            else -> throw NoWhenBranchMatchedException()
        }
        val x = if (mirrored) 1f - landmark.x else landmark.x
        val scale = max(targetW / oriented.width, targetH / oriented.height)
        return VisionPoint(
            x * oriented.width * scale + (targetW - oriented.width * scale) / 2f,
            landmark.y * oriented.height * scale + (targetH - oriented.height * scale) / 2f
        )
    }

    /**
     * The sheet is 234dp at widths of 393dp or more, scaled down below that but never under 204dp,
     * and at most screenH. For example, 1080px at density 3 is 360dp, giving 214.35dp, or 643px.
     */
    fun computeSheetHeight(density: Float, screenW: Int, screenH: Int): Int {
        val targetHeight = (min(1f, screenW / density / 393f) * 234f).coerceAtLeast(204f)
        return min(screenH, (targetHeight * density).roundToInt())
    }

    @JvmStatic
    fun invalidateBlur(view: BlurView?) {
        view?.invalidate()
    }

    /**
     * Top and bottom place the text 48dp in and allow the width minus 16dp on each side. Left and
     * right place it 24dp in and allow the height minus those margins. Half the text height is
     * added to each inset, and a negative density or text height counts as 0.
     */
    fun computeModeNameLayout(
        width: Int,
        height: Int,
        density: Float,
        textHeight: Int,
        orientation: FeedbackOrientation
    ): ModeNameFeedbackLayout {
        val scale = density.coerceAtLeast(0f)
        val margin = 16f * scale
        val edgeOffset = 48f * scale
        val sideOffset = scale * 24f
        val halfText = textHeight.coerceAtLeast(0) / 2f
        // Ordinals 0 to 3: top, left, bottom and right edge.
        return when (orientation.edge.ordinal) {
            0 -> ModeNameFeedbackLayout(
                width / 2f,
                edgeOffset + halfText,
                (width - margin * 2f).toInt().coerceAtLeast(0)
            )
            1 -> ModeNameFeedbackLayout(
                sideOffset + halfText,
                height / 2f,
                (height - margin * 2f).toInt().coerceAtLeast(0)
            )
            2 -> ModeNameFeedbackLayout(
                width / 2f,
                height - edgeOffset - halfText,
                (width - margin * 2f).toInt().coerceAtLeast(0)
            )
            3 -> ModeNameFeedbackLayout(
                width - sideOffset - halfText,
                height / 2f,
                (height - margin * 2f).toInt().coerceAtLeast(0)
            )
            else -> throw NoWhenBranchMatchedException()
        }
    }

    /**
     * Normalizing into 0..359 lets negative input work: -90 becomes 270, which maps to LEFT. Each
     * edge covers a 90-degree band centred on its angle, with TOP taking 315 through 44.
     */
    fun orientationForRotation(degrees: Int): FeedbackOrientation {
        val normalized = (degrees % 360 + 360) % 360
        return when (normalized) {
            in 45 until 135 -> FeedbackOrientation(FeedbackEdge.RIGHT, 90f)
            in 135 until 225 -> FeedbackOrientation(FeedbackEdge.BOTTOM, 180f)
            in 225 until 315 -> FeedbackOrientation(FeedbackEdge.LEFT, -90f)
            else -> FeedbackOrientation(FeedbackEdge.TOP, 0f)
        }
    }

    /**
     * Uses the same width factor as computeSheetHeight, but without the floor. Example: 80 at
     * 1080px and density 3 gives 0.916*80*3, or 220px.
     */
    fun animalScaledPx(input: MainCameraLayoutInput, value: Float): Int {
        val widthPx = input.widthPx.toFloat()
        val density = input.density
        return (min(1f, widthPx / density / 393f) * value * density).roundToInt()
    }

    /**
     * Falls back to R.id.target when targetId is not found, and does nothing if view or target is
     * null. The pixel radius is divided by the same 10 that is passed to setupWith.
     */
    fun setupBlur(
        activity: CameraCaptureActivity,
        view: BlurView?,
        targetId: Int,
        overlayColorRes: Int,
        radiusDp: Float,
        roundCorners: Boolean
    ) {
        var target: BlurTarget? = activity.findViewById(targetId)
        if (target == null) {
            val defaultTarget = R.id.target
            if (targetId != defaultTarget) {
                target = activity.findViewById(defaultTarget)
            }
        }
        if (view != null && target != null) {
            val radiusPx = radiusDp * activity.resources.displayMetrics.density
            view.setupWith(target, 10f, false).setFrameClearDrawable(null).setBlurRadius(radiusPx / 10f)
                .setBlurAutoUpdate(true)
            view.setOverlayColor(ContextCompat.getColor(activity, overlayColorRes))
            if (roundCorners) {
                val cornerRadius = activity.resources.getDimension(R.dimen.more_panel_corner_radius)
                view.outlineProvider = CornerOutlineProvider(cornerRadius, 4)
                view.clipToOutline = true
                return
            }
            view.clipToOutline = false
        }
    }

    /**
     * The radius from prefs defaults to 60dp. The outline below is applied whenever view is
     * non-null, even when no blur target was found.
     */
    fun setupMoreSettingsBlur(activity: CameraCaptureActivity, view: BlurView?) {
        setupBlur(
            activity,
            view,
            R.id.target,
            R.color.more_settings_panel_overlay_color,
            SharedPrefsCache.getFloat("more_settings_panel_blur_radius_dp", 60f),
            false
        )
        if (view == null) {
            return
        }
        val cornerRadius = activity.resources.getDimension(R.dimen.more_panel_corner_radius)
        view.outlineProvider = CornerOutlineProvider(cornerRadius, 3)
        view.clipToOutline = true
    }

    /**
     * Writes entries in list order under their FileEntry names, copying through one reused 32 KiB
     * buffer. Timestamps are copied only when positive, since lastModified returns 0 when the time
     * is unknown. The use block closes the archive even if a copy throws.
     */
    @Throws(IOException::class)
    @JvmStatic
    fun writeZip(entries: ArrayList<FileEntry>, file: File) {
        val buffer = ByteArray(32768)
        ZipOutputStream(BufferedOutputStream(FileOutputStream(file))).use { zip ->
            val size = entries.size
            for (i in 0 until size) {
                val entry = entries[i]
                val source = entry.file
                val zipEntry = ZipEntry(entry.name)
                if (source.lastModified() > 0L) {
                    zipEntry.time = source.lastModified()
                }
                zip.putNextEntry(zipEntry)
                BufferedInputStream(FileInputStream(source)).use { input ->
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) {
                            break
                        }
                        if (read > 0) {
                            zip.write(buffer, 0, read)
                        }
                    }
                }
                zip.closeEntry()
            }
        }
    }
}
