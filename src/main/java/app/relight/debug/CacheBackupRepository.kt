package app.relight.debug

import android.content.Context
import app.filter.PolaroidRecordStore
import app.lumaq.support.LumaUtils
import app.util.Logger
import java.io.File
import java.net.URLEncoder

class CacheBackupRepository(context: Context) {

    val appContext: Context = context.applicationContext
    val store = PolaroidRecordStore(appContext)

    fun getCacheDirectories(): List<File> {
        val context = this.appContext
        // URL-encoding keeps separators such as '/' out of the account folder name. A blank
        // account id falls back to "_default".
        val accountDir = URLEncoder.encode(LumaUtils.getCurrentAccountId().ifBlank { "_default" }, Charsets.UTF_8.name())
            .ifBlank { "_default" }
        return listOf(
            context.cacheDir,
            File(context.filesDir, "PolaroidImages/$accountDir/temp"),
        )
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
         * Failures on children are only logged. A directory whose children remain cannot be
         * deleted, so the top-level result still reports them. A missing file counts as deleted.
         */
        fun deleteRecursively(file: File): Boolean {
            if (!file.exists()) return true
            if (file.isDirectory) {
                file.listFiles()?.forEach { child ->
                    deleteRecursively(child)
                }
            }
            // A file that disappeared in the meantime also counts as deleted.
            val deleted = !file.exists() || file.delete()
            if (!deleted) Logger.warn("CacheBackupRepository", "deleteRecursively failed: ${file.absolutePath}")
            return deleted
        }

        fun directorySize(file: File): Long {
            if (!file.exists()) return 0L
            if (file.isFile) return file.length()
            // A directory whose listing is null adds 0.
            return file.listFiles()?.sumOf { directorySize(it) } ?: 0L
        }
    }
}
