package pelnerex.gallery

import org.json.JSONObject
import app.album2.CameraUtils.parseCatalog
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class PlayMaterialsCache(
    directory: File,
    environment: String,
    private val clockMs: () -> Long = System::currentTimeMillis,
) {
    /**
     * The environment is part of the file name, so environments never share a cache file.
     */
    val storageFile: File = File(directory, "play_materials_${environment}_android_v2_w200.json")

    /** Returns the cached catalog and whether it is still fresh, or null if the cache cannot be read. */
    fun readCachedBody(): Pair<PlayMaterialsCatalog, Boolean>? = try {
        val envelope = JSONObject(storageFile.readText())
        // Fresh only while expiresAtMs is strictly later than the current clock.
        parseCatalog(envelope.getString("body")) to (envelope.getLong("expiresAtMs") > clockMs())
    } catch (_: Exception) {
        // A missing file, malformed JSON or a catalog that fails to parse all read as no cache.
        null
    }

    fun writeCache(body: String, catalog: PlayMaterialsCatalog) {
        // Refuses to store a body that does not parse back to the same catalog.
        require(parseCatalog(body) == catalog) { "catalog_cache_mismatch" }
        storageFile.parentFile?.mkdirs()
        // Write to a temporary file first, then atomically replace the cache file.
        val pending = File(storageFile.parentFile, "${storageFile.name}.pending")
        // addExact throws on overflow; ttlSeconds 300 adds 300000 ms to now.
        pending.writeText(
            JSONObject()
                .put("body", body)
                .put("expiresAtMs", Math.addExact(clockMs(), catalog.ttlSeconds * 1000L))
                .toString(),
        )
        try {
            Files.move(
                pending.toPath(),
                storageFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            // After a successful move the pending file no longer exists, so this only removes
            // leftovers after a failure.
            pending.delete()
        }
    }
}
