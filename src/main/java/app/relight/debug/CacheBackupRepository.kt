/*
 * Measures and clears the app's on-disk photo storage and temporary files for the current account.
 * Sizes are computed by walking files: photo record directories come from the record store, and
 * temporary locations come from the cache dir plus a per-account temp folder. Clearing runs on the
 * IO dispatcher and reports the bytes freed as the size before minus the size after.
 */
package app.relight.debug

import android.content.Context
import app.filter.PolaroidRecordStore
import app.lumaq.support.LumaUtils
import app.util.Logger
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CacheBackupRepository(context: Context) {

    val appContext: Context = context.applicationContext
    val store = PolaroidRecordStore(appContext)

    fun getCacheDirectories(): List<File> {
        val context = this.appContext
        // A blank account id becomes "_default". URL-encoding keeps the id a single path segment,
        // so "a/b" becomes "a%2Fb".
        val accountDir = URLEncoder.encode(LumaUtils.getCurrentAccountId().ifBlank { "_default" }, Charsets.UTF_8.name())
            .ifBlank { "_default" }
        return listOf(
            context.cacheDir,
            File(context.filesDir, "PolaroidImages/$accountDir/temp"),
        )
    }

    /** The record directories, each counted once; blank paths are dropped. */
    private fun photoDirectories(): List<File> = store.listAccountRecords().mapNotNull { record ->
        record.photoDirectoryPath?.takeIf(String::isNotBlank)?.let(::File)
    }.distinctBy { directory -> directory.absolutePath }

    /** Bytes of the originals and derived maps (the allowed file names) in the record directories. */
    fun filmNegativeBytes(): Long = photoDirectories().sumOf { directory ->
        if (!directory.exists()) 0L else ALLOWED_FILE_NAMES.sumOf { fileName -> directorySize(File(directory, fileName)) }
    }

    /**
     * Counts records, not distinct directories, so it can exceed the number of directories
     * measured.
     */
    fun filmNegativeCount(): Int = store.listAccountRecords().size

    /** The rest of the record directories, clamped at 0 in case sizes change between the walks. */
    fun appAlbumBytes(): Long =
        (photoDirectories().sumOf { directory -> directorySize(directory) } - filmNegativeBytes()).coerceAtLeast(0L)

    /**
     * Distinct paths stop a folder that appears twice from being counted twice.
     */
    fun temporaryBytes(): Long = getCacheDirectories().distinctBy { it.absolutePath }.sumOf { directorySize(it) }

    /** Deletes every record of the account; returns the bytes freed. */
    suspend fun clearAppAlbumCache(): Long = clear(CacheCategory.APP_ALBUM) { filmNegativeBytes() + appAlbumBytes() }

    /** Deletes the temporary files; returns the bytes freed. */
    suspend fun clearTemporaryFiles(): Long = clear(CacheCategory.TEMPORARY) { temporaryBytes() }

    /**
     * The size is measured before and after the SuspendTask runs, so the result reflects what
     * actually left the disk. It is clamped at 0 if files grew meanwhile.
     */
    private suspend fun clear(category: CacheCategory, size: () -> Long): Long = withContext(Dispatchers.IO) {
        val before = size()
        SuspendTask(0, this@CacheBackupRepository, category).invoke(this)
        (before - size()).coerceAtLeast(0L)
    }

    companion object {
        val ALLOWED_FILE_NAMES = setOf(
            "orig.exr",
            "orig.dng",
            "filter_output.jpg",
            "normal.png",
            "albedo.png",
            "roughness.png",
            "reflect.png",
            "alpha.png",
            "depth.png",
            "modified.json",
            "last_relight_params.json",
        )

        /**
         * Failures deleting children are not returned directly, but they leave the parent
         * non-empty, so the parent's own delete then fails and is reported.
         */
        fun deleteRecursively(file: File): Boolean {
            if (!file.exists()) return true
            if (file.isDirectory) {
                file.listFiles()?.forEach { child ->
                    deleteRecursively(child)
                }
            }
            // The exists check treats a file that disappeared concurrently as deleted.
            val deleted = !file.exists() || file.delete()
            if (!deleted) Logger.warn("CacheBackupRepository", "deleteRecursively failed: ${file.absolutePath}")
            return deleted
        }

        fun directorySize(file: File): Long {
            if (!file.exists()) return 0L
            if (file.isFile) return file.length()
            // listFiles returns null on I/O errors or for unreadable directories, and that case
            // counts as 0.
            return file.listFiles()?.sumOf { directorySize(it) } ?: 0L
        }
    }
}
