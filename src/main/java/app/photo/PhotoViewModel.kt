/*
 * Holds photo-editor UI state as a StateFlow exposed read-only, plus two CubeLutBuilder instances
 * built with 33 and 65. It also offers bitmap and gallery helpers. Bitmaps can be downscaled so
 * the longer side is at most 1024 pixels, and copied out as raw pixel bytes. saveToGallery copies
 * a finished file into Pictures/LumaQ, through MediaStore on Android 10 and later or by a direct
 * file write plus media scan earlier. It returns a File for the saved image, or null on failure.
 */
package app.photo

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.lifecycle.ViewModel
import app.color.CubeLutBuilder
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PhotoViewModel : ViewModel() {
    var currentUri: Uri? = null
    /**
     * Updates go through mutableState, while collectors use the read-only state below.
     */
    internal val mutableState = MutableStateFlow(EditorUiState(null, null, null, null, false))
    val state: StateFlow<EditorUiState> = mutableState.asStateFlow()
    internal val thumbnailPool = CubeLutBuilder(33)
    internal val fullPool = CubeLutBuilder(65)

    internal fun bitmapToBytes(bitmap: Bitmap): ByteArray {
        // Sizing by byteCount makes the array hold the pixels in the bitmap's own config layout,
        // for example 4 bytes per pixel for ARGB_8888.
        val buffer = ByteBuffer.allocate(bitmap.byteCount)
        bitmap.copyPixelsToBuffer(buffer)
        return buffer.array()
    }

    internal fun scaleBitmap(bitmap: Bitmap): Bitmap {
        val maxSize = 1024
        val w = bitmap.width
        val h = bitmap.height
        // The longer side is clamped to exactly maxSize, the other side keeps the aspect ratio.
        val (newW, newH) = if (h > w) {
            // Example: a 3000x4000 portrait becomes 768x1024, since 1024 / 4000 * 3000 = 768.
            if (h > maxSize) Pair((maxSize.toFloat() / h * w).toInt(), maxSize) else Pair(w, h)
        } else {
            // Square images also take this branch.
            if (w > maxSize) Pair(maxSize, (maxSize.toFloat() / w * h).toInt()) else Pair(w, h)
        }

        // When no scaling is needed, the same bitmap instance is returned rather than a copy.
        return if (newW != w || newH != h) {
            Bitmap.createScaledBitmap(bitmap, newW, newH, true)
        } else {
            bitmap
        }
    }

    internal fun saveToGallery(context: Context, file: File): File? {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val fileName = "Photo_$timeStamp.jpg"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/LumaQ")
                // IS_PENDING 1 keeps the entry hidden from other apps until the copy finishes and
                // the flag is cleared below.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }

            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)

            // If insert returned null, this block is skipped and the method falls through to
            // return null.
            uri?.let { targetUri ->
                try {
                    resolver.openOutputStream(targetUri)?.use { outputStream ->
                        FileInputStream(file).use { input -> input.copyTo(outputStream) }
                    }

                    values.clear()
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    resolver.update(targetUri, values, null, null)

                    // The returned File is assembled from the external storage path plus the same
                    // relative folder, not read back from the content URI.
                    val picturesDir = Environment.getExternalStorageDirectory().path + "/" + Environment.DIRECTORY_PICTURES + "/LumaQ"
                    return File(picturesDir, fileName)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Deletes the pending entry so a partially written image is not left in the
                    // gallery.
                    resolver.delete(targetUri, null, null)
                }
            }
        } else {
            val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            val lumaQDir = File(picturesDir, "LumaQ")
            if (!lumaQDir.exists()) {
                lumaQDir.mkdirs()
            }

            var destFile = File(lumaQDir, fileName)
            // Example: if Photo_<stamp>.jpg exists, Photo_<stamp>_1.jpg is tried, then _2, until a
            // free name is found.
            var counter = 1
            while (destFile.exists()) {
                destFile = File(lumaQDir, "Photo_${timeStamp}_${counter++}.jpg")
            }

            try {
                FileInputStream(file).use { input ->
                    FileOutputStream(destFile).use { output ->
                        input.copyTo(output)
                    }
                }
                // Scanning registers the new file with the media store so galleries can list it;
                // the null callback means completion is not awaited.
                MediaScannerConnection.scanFile(
                    context,
                    arrayOf(destFile.absolutePath),
                    arrayOf("image/jpeg"),
                    null
                )
                return destFile
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Reached after a failure on either path, or when the MediaStore insert returned no URI.
        return null
    }
}
