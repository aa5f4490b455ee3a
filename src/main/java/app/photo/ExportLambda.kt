/*
 * Builds a color-matching LUT from scaled copies of the stored source bitmap and the given target
 * bitmap. It applies that LUT to the full-size source, copies selected EXIF tags from the input
 * URI, and saves the result to the gallery. The view model's isLoading flag is set at the start
 * and cleared on every exit. The callback receives the saved file and the LUT build time in
 * milliseconds on success, or null and 0 on failure.
 */
package app.photo

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import androidx.exifinterface.media.ExifInterface
import app.album2.CameraUtils
import app.camera3.ImageProcessContentLambda
import app.prefs.SharedPrefsCache
import app.util.Logger
import lut.ColorMatchInput
import java.io.File

class ExportLambda(
    private val viewModel: PhotoViewModel,
    private val bitmap: Bitmap,
    private val context: Context,
    private val uri: Uri,
    private val callback: ImageProcessContentLambda
) {
    suspend fun invoke() {
        val uiState = viewModel.mutableState
        try {
            uiState.value = uiState.value.copy(isLoading = true)
            // Without a source bitmap the export ends as a failure.
            val sourceBitmap =
                uiState.value.sourceBitmap ?: run {
                    uiState.value = uiState.value.copy(isLoading = false)
                    callback.invoke(null, 0L)
                    return
                }

            // Read here only to label the render timing log line.
            val gpuEnabled = SharedPrefsCache.getBoolean(
                "ai.lm.img_proc",
                "enable_gpu_accel",
                true
            )

            val t0 = SystemClock.uptimeMillis()
            // The scaled copies feed only the LUT build. The render below uses the unscaled
            // sourceBitmap, so the output keeps the source's resolution.
            val scaledSource = viewModel.scaleBitmap(sourceBitmap)
            val scaledTarget = viewModel.scaleBitmap(bitmap)

            val sourceBytes = viewModel.bitmapToBytes(scaledSource)
            val targetBytes = viewModel.bitmapToBytes(scaledTarget)

            val input = ColorMatchInput(
                sourceBytes, scaledSource.width, scaledSource.height,
                targetBytes, scaledTarget.width, scaledTarget.height
            )
            Logger.debug(
                "LumaQ",
                "Export input scaling time: ${SystemClock.uptimeMillis() - t0} ms"
            )

            val t1 = SystemClock.uptimeMillis()
            val lut = viewModel.fullPool.buildLut(input)
            val lutTime = SystemClock.uptimeMillis() - t1
            Logger.debug(
                "LumaQ",
                "Export color match time: $lutTime ms"
            )

            // The timestamped name keeps repeated exports from overwriting each other. mkdirs
            // leaves an existing directory as it is.
            val targetFile = File(context.cacheDir, "temp_export")
            targetFile.mkdirs()
            val tempFile = File(targetFile, "temp_${System.currentTimeMillis()}.jpg")

            val t2 = SystemClock.uptimeMillis()
            CameraUtils.applyLutAndSave(
                sourceBitmap, lut.data, lut.size,
                tempFile.absolutePath
            )
            Logger.debug(
                "LumaQ",
                "Export ${if (gpuEnabled) "GPU" else "CPU"} render time: ${SystemClock.uptimeMillis() - t2} ms"
            )

            // Copy EXIF
            context.contentResolver.openInputStream(uri)?.use { input ->
                val oldExif = ExifInterface(input)
                // If openInputStream returns null, the EXIF step is skipped and the export
                // continues.
                val newExif = ExifInterface(tempFile.absolutePath)
                val attributes = arrayOf(
                    "ApertureValue", "DateTime", "ExposureTime", "Flash", "FocalLength",
                    "GPSAltitude", "GPSAltitudeRef", "GPSDateStamp", "GPSLatitude", "GPSLatitudeRef",
                    "GPSLongitude", "GPSLongitudeRef", "GPSProcessingMethod", "GPSTimeStamp",
                    "ImageLength", "ImageWidth", "ISOSpeed", "Make", "Model", "Orientation", "WhiteBalance"
                )
                // Tags missing from the original are skipped, so they keep whatever value the new
                // file already has.
                for (attr in attributes) {
                    val value = oldExif.getAttribute(attr)
                    if (value != null) newExif.setAttribute(attr, value)
                }
                // Rewrites the temporary file in place; this must finish before saveToGallery
                // reads the file.
                newExif.saveAttributes()
            }

            // Save to destination
            val destFile = viewModel.saveToGallery(context, tempFile)
            // The temporary file is removed only after saveToGallery has returned.
            tempFile.delete()

            uiState.value = uiState.value.copy(isLoading = false)
            callback.invoke(destFile, lutTime)

        } catch (e: Exception) {
            // Any exception from scaling, LUT building, rendering, EXIF copying or saving ends the
            // same way as a missing source: loading is cleared and the callback receives null and
            // 0.
            e.printStackTrace()
            uiState.value = uiState.value.copy(isLoading = false)
            callback.invoke(null, 0L)
        }
    }
}
