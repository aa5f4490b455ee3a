/*
 * Implements the suspend function type, so it can be passed directly to a coroutine launcher. The
 * scope argument is not used. Each step waits for the one before, so the toast reports the size
 * only after clearing has returned it.
 */
package app.gesture

import ai.ellalin.lumaq.R
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import app.relight.debug.CacheBackupRepository
import app.relight.debug.CacheBackupStats
import app.relight.debug.CacheCategory
import app.relight.debug.formatCacheSize
import app.relight.debug.loadCacheStats
import kotlinx.coroutines.CoroutineScope

/**
 * The clear-cache confirmation's work: clears [category], toasts the freed size, reloads
 * [cacheStats] and only then turns [clearing] off.
 */
class PolaroidTapCoroutine(
    private val context: Context,
    private val backupRepository: CacheBackupRepository,
    private val category: CacheCategory,
    private val cacheStats: MutableState<CacheBackupStats>,
    private val clearing: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The when covers both categories with no else branch. Its value is the size that the
        // repository's clear call returns.
        val size = when (category) {
            CacheCategory.APP_ALBUM -> backupRepository.clearAppAlbumCache()
            CacheCategory.TEMPORARY -> backupRepository.clearTemporaryFiles()
        }
        // The unit labels come from resources, so formatCacheSize prints sizes in the user's
        // language.
        val formattedSize = formatCacheSize(size, context.getString(R.string.settings_cache_unit_mb), context.getString(R.string.settings_cache_unit_gb))
        val message = when (category) {
            CacheCategory.APP_ALBUM -> context.getString(R.string.settings_cache_toast_app_album, formattedSize)
            CacheCategory.TEMPORARY -> context.getString(R.string.settings_cache_toast_temporary_file, formattedSize)
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        loadCacheStats(backupRepository, cacheStats)
        // Turning this off last keeps the clearing state on until the reloaded stats are in
        // cacheStats.
        clearing.value = false
    }
}
