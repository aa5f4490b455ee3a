package app.camera6

import android.util.AtomicFile
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest

/**
 * The downloaded mode icons of one environment: one file per cache key in [store], listed by a
 * manifest (a ManifestDocument) that maps each mode to its current icon.
 */
class CameraModeIconStore(val store: File) {
    private val gson = Gson()
    private val manifestFile = AtomicFile(File(store, "manifest.json"))

    /** The manifest's entries by mode id; a missing manifest gives an empty map. */
    fun readManifest(): Map<String, CameraModeIconManifestEntry> {
        if (!manifestFile.baseFile.isFile) return emptyMap()
        val document = gson.fromJson(String(manifestFile.readFully(), Charsets.UTF_8), ManifestDocument::class.java)
            ?: return emptyMap()
        return document.entries.orEmpty().associateByTo(LinkedHashMap()) { it.modeId }
    }

    /** Replaces the manifest atomically; on failure the previous one stays. */
    @Throws(IOException::class)
    fun writeManifest(entries: Map<String, CameraModeIconManifestEntry>) {
        if (!store.isDirectory && !store.mkdirs()) throw IOException("Could not create icon directory")
        val bytes = gson.toJson(ManifestDocument(entries = entries.values.toList())).toByteArray(Charsets.UTF_8)
        var stream: FileOutputStream? = null
        try {
            stream = manifestFile.startWrite()
            stream.write(bytes)
            manifestFile.finishWrite(stream)
        } catch (e: IOException) {
            if (stream != null) manifestFile.failWrite(stream)
            throw e
        }
    }

    /** Writes the icon bytes under [cacheKey], replacing any earlier file, and returns the file. */
    @Throws(IOException::class)
    fun writePayload(cacheKey: String, bytes: ByteArray): File {
        if (!store.isDirectory && !store.mkdirs()) throw IOException("Could not create icon directory")
        val target = File(store, cacheFileName(cacheKey))
        val staged = File(store, target.name + ".tmp")
        FileOutputStream(staged).use { it.write(bytes) }
        if (!staged.renameTo(target)) {
            staged.delete()
            throw IOException("Could not commit icon file")
        }
        return target
    }

    /** Deletes the icon file of [cacheKey]; a missing file is not an error. */
    fun delete(cacheKey: String) {
        File(store, cacheFileName(cacheKey)).delete()
    }

    companion object {
        /** The file name of a cache key: its SHA-256 in hex. */
        fun cacheFileName(cacheKey: String): String =
            MessageDigest.getInstance("SHA-256").digest(cacheKey.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
    }
}
