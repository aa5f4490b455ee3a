/*
 * Keeps count of manual saves per local calendar day in a preferences file and marks a save prompt
 * as pending once that count reaches 10. recordSave loads the stored state, rolls the count over
 * when the day key changes, updates the pending timestamp and writes every field back.
 * SavePromptPolicy.shouldPrompt then reads the same state to decide whether to show the prompt.
 * The lastPromptAtMillis and neverRemind values pass through recordSave unchanged.
 */
package app.filter

import app.lumaq.support.LumaUtils
import app.prefs.SharedPrefsCache
import java.util.Calendar
import java.util.Locale

object ManualSavePromptStore {
    private const val FILE_NAME = "polaroid_manual_save_prompt"
    private const val KEY_DAY = "day"
    private const val KEY_DAILY_SAVE_COUNT = "daily_save_count"
    private const val KEY_PENDING_PROMPT_AT = "pending_prompt_at"
    private const val KEY_LAST_PROMPT_AT = "last_prompt_at"
    private const val KEY_NEVER_REMIND = "never_remind"

    /**
     * Builds a zero-padded year-month-day key in the device's default time zone. Calendar months
     * start at 0, so January becomes "01".
     */
    fun formatDayKey(millis: Long): String {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = millis
        return String.format(
            Locale.US,
            "%04d-%02d-%02d",
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH)
        )
    }

    /**
     * A value that was never stored comes back as its default: an empty day key, a count of
     * DEFAULT_SAVE_COUNT, zero timestamps and neverRemind false.
     */
    fun loadState(): ManualSavePromptState {
        return ManualSavePromptState(
            dayKey = SharedPrefsCache.getString(FILE_NAME, KEY_DAY, ""),
            dailySaveCount = SharedPrefsCache.getInt(SavePromptPolicy.DEFAULT_SAVE_COUNT, FILE_NAME, KEY_DAILY_SAVE_COUNT),
            pendingPromptAtMillis = SharedPrefsCache.getLong(0L, FILE_NAME, KEY_PENDING_PROMPT_AT),
            lastPromptAtMillis = SharedPrefsCache.getLong(0L, FILE_NAME, KEY_LAST_PROMPT_AT),
            neverRemind = SharedPrefsCache.getBoolean(FILE_NAME, KEY_NEVER_REMIND, false)
        )
    }

    /**
     * The timestamp is taken before the lock is acquired, so a call that waits on the lock still
     * records the moment it was made.
     */
    fun recordSave(saveCount: Int) {
        val now = System.currentTimeMillis()
        synchronized(this) {
            // A zero or negative count returns from recordSave without writing anything.
            if (saveCount <= 0) return
            val today = formatDayKey(now)
            val currentState = loadState()
            val saveToAlbumEnabled = LumaUtils.isSaveToAlbumEnabled()
            // On a new day the count restarts from DEFAULT_SAVE_COUNT, so earlier days never add
            // toward the threshold.
            val currentCount = if (currentState.dayKey == today) {
                currentState.dailySaveCount
            } else {
                SavePromptPolicy.DEFAULT_SAVE_COUNT
            }
            // The sum is done in Long and clamped, so the count sticks at Int.MAX_VALUE rather
            // than wrapping negative. For example, Int.MAX_VALUE - 1 plus 5 stays at
            // Int.MAX_VALUE.
            val updatedCount = (currentCount.toLong() + saveCount.toLong()).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            val shouldPrompt = updatedCount >= 10 &&
                !currentState.neverRemind &&
                !saveToAlbumEnabled
            // On the same day an existing pending time is kept, so the prompt time stays at the
            // save that first crossed the threshold. For example, 8 stored saves plus 3 new ones
            // gives 11 and stamps now, and later saves that day keep that stamp. On a new day any
            // old pending time is dropped.
            val updatedPendingPromptAt = when {
                currentState.dayKey != today -> if (shouldPrompt) now else 0L
                currentState.pendingPromptAtMillis > 0L -> currentState.pendingPromptAtMillis
                shouldPrompt -> now
                else -> 0L
            }
            val updatedState = currentState.copy(
                dayKey = today,
                dailySaveCount = updatedCount,
                pendingPromptAtMillis = updatedPendingPromptAt
            )
            saveState(updatedState)
        }
    }

    /**
     * Writes all five fields one by one under the same preference file and keys that loadState
     * reads.
     */
    fun saveState(state: ManualSavePromptState) {
        SharedPrefsCache.putString(FILE_NAME, KEY_DAY, state.dayKey)
        SharedPrefsCache.putInt(state.dailySaveCount, FILE_NAME, KEY_DAILY_SAVE_COUNT)
        SharedPrefsCache.putLong(state.pendingPromptAtMillis, FILE_NAME, KEY_PENDING_PROMPT_AT)
        SharedPrefsCache.putLong(state.lastPromptAtMillis, FILE_NAME, KEY_LAST_PROMPT_AT)
        SharedPrefsCache.putBoolean(FILE_NAME, KEY_NEVER_REMIND, state.neverRemind)
    }
}
