/*
 * Holds the manual-save prompt state for one day, as stored by ManualSavePromptStore and checked
 * by SavePromptPolicy.
 */
package app.filter

data class ManualSavePromptState(
    val dayKey: String,
    val dailySaveCount: Int,
    val pendingPromptAtMillis: Long,
    val lastPromptAtMillis: Long,
    val neverRemind: Boolean
) {
    override fun toString(): String =
        "State(dayKey=$dayKey, dailySaveCount=$dailySaveCount, pendingPromptAtMillis=$pendingPromptAtMillis, " +
            "lastPromptAtMillis=$lastPromptAtMillis, neverRemind=$neverRemind)"
}
