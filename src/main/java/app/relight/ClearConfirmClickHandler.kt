/*
 * Handles the confirm button of the cache-clear dialog. It logs an analytics event, clears the
 * pending dialog category and sets clearing to true, then launches PolaroidTapCoroutine in the
 * given scope to do the work.
 */
package app.relight

import android.content.Context

import androidx.compose.runtime.MutableState

import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.gesture.PolaroidTapCoroutine
import app.relight.debug.CacheBackupRepository
import app.relight.debug.CacheBackupStats
import app.relight.debug.CacheCategory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * キャッシュ削除確認ダイアログの確認ボタン押下時の処理。
 */
internal class ClearConfirmClickHandler(
    private val context: Context,
    private val category: CacheCategory,
    private val scope: CoroutineScope,
    private val pendingConfirmCategory: MutableState<CacheCategory?>,
    private val clearing: MutableState<Boolean>,
    private val backupRepository: CacheBackupRepository,
    private val cacheStats: MutableState<CacheBackupStats>,
) : () -> Unit {
    override fun invoke() {
        // APP_ALBUM logs the all-photos event; any other category logs the temp-files event.
        AnalyticsTracker.track(
            if (category == CacheCategory.APP_ALBUM)
                AnalyticsEvent.CLEAR_ALL_PHOTOS_CONFIRM_CLICK
            else
                AnalyticsEvent.CLEAR_TEMP_FILES_CONFIRM_CLICK
        )
        pendingConfirmCategory.value = null
        // This is set on the caller's thread before launch, so the in-progress state is visible
        // before the coroutine starts; the same state is handed to the coroutine.
        clearing.value = true
        scope.launch {
            // The coroutine object is built, then invoked with the launched coroutine's own scope.
            PolaroidTapCoroutine(context, backupRepository, category, cacheStats, clearing)(this)
        }
    }
}
