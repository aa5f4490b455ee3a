/*
 * Describes one file with its role, mime type, dimensions and SHA-256 hash, and serializes these
 * to JSON.
 */
package app.relight

import org.json.JSONObject
import java.io.File

data class MobileRelightSyncAsset(
    val role: String,
    val filename: String,
    val mime: String,
    val file: File,
    val width: Int,
    val height: Int,
    val sha256: String,
) {
    /**
     * size is read from disk each call via File.length(), which returns 0 if the file is missing.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("role", role)
        .put("filename", filename)
        .put("mime", mime)
        .put("size", file.length())
        .put("width", width)
        .put("height", height)
        .put("sha256", sha256)
}
