/*
 * Writes a Bitmap to a PNG file through a native routine. The native library is loaded once, on
 * first use; a failed load is kept and turned into an IOException on every write instead of being
 * retried.
 */
package ai.ellalin.lumaq.relight

import android.graphics.Bitmap
import java.io.File
import java.io.IOException

object RelightSourcePngEncoder {
    /**
     * Holds null once the library has loaded, or else the Throwable from the failed load.
     */
    private val loadError by lazy {
        runCatching {
            System.loadLibrary("lq_relight_preprocess")
            null
        }.getOrElse { it }
    }

    @Throws(IOException::class)
    fun writePng(bitmap: Bitmap, outputFile: File) {
        val error = loadError
        if (error != null) {
            throw IOException(
                "Failed to load relight native library liblq_relight_preprocess.so. Reinstall the complete APK built with native QNN enabled.",
                error,
            )
        }
        nativeWriteBitmapRgb888Paeth(bitmap, outputFile.absolutePath)
    }

    private external fun nativeWriteBitmapRgb888Paeth(bitmap: Bitmap, outputPath: String)
}
