/*
 * Manages cached relight outputs inside a photo directory. It deletes a fixed list of derived
 * images and JSON results, and it decides whether the compressed relight input is still current by
 * comparing a marker file's text with a fingerprint and the input's size with the expected size.
 */
package app.relight

import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets

internal object RelightCacheFiles {
    private val cacheFileNames = listOf(
        "normal.png",
        "basecolor.png",
        "roughness.png",
        "metallic.png",
        "reflect.png",
        "specular.png",
        "f0.png",
        "alpha.png",
        "depth.png",
        "face_parse.json",
        "auto_relight_template.json"
    )

    /**
     * Missing files are skipped, and deletion stops at the first file that exists but cannot be
     * removed, so later names in the list stay untouched.
     */
    fun invalidateRelightCache(photoDir: File) {
        cacheFileNames.forEach { fileName ->
            val cacheFile = File(photoDir, fileName)
            if (cacheFile.exists() && !cacheFile.delete()) {
                throw IOException("Failed to invalidate stale relight cache: ${cacheFile.absolutePath}")
            }
        }
    }

    fun postcardMarkerFile(photoDir: File): File {
        return File(photoDir, "relight_input_postcard_v1.marker")
    }

    fun isRelightInputCached(
        photoDir: File,
        fingerprint: String,
        expectedSize: RelightImageSize,
        readSize: (File) -> RelightImageSize?
    ): Boolean {
        val relightInput = File(photoDir, "relight_input_compressed.png")
        val marker = postcardMarkerFile(photoDir)
        // All three checks must hold; the marker text must equal the fingerprint exactly, and a
        // null size from readSize never matches the non-null expected size.
        return marker.isFile &&
            marker.readText(StandardCharsets.UTF_8) == fingerprint &&
            readSize(relightInput) == expectedSize
    }

    fun deleteStaleFile(file: File) {
        if (file.exists() && !file.delete()) {
            throw IOException("Failed to invalidate stale relight cache: ${file.absolutePath}")
        }
    }
}
