/*
 * Decides whether the manual-save prompt should be shown, using the state that
 * ManualSavePromptStore records.
 */
package app.filter

import java.util.concurrent.TimeUnit

object SavePromptPolicy {
    /**
     * This is the count a new day starts from in ManualSavePromptStore.
     */
    const val DEFAULT_SAVE_COUNT = 0
    val PROMPT_COOLDOWN_MILLIS = TimeUnit.DAYS.toMillis(14L)

    /**
     * All five conditions must hold: the stored day is the given day, at least 10 saves, a pending
     * prompt time, no opt-out, and saving to the album turned off. A state from yesterday with 12
     * saves returns false.
     */
    fun shouldPrompt(
        state: ManualSavePromptState,
        dayKey: String,
        saveToAlbumEnabled: Boolean
    ): Boolean {
        return state.dayKey == dayKey &&
            state.dailySaveCount >= 10 &&
            state.pendingPromptAtMillis > 0L &&
            !state.neverRemind &&
            !saveToAlbumEnabled
    }
}
