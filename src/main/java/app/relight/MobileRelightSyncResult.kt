/*
 * Reports a sync outcome: a success flag, an optional case id, a message and a retry hint.
 */
package app.relight

data class MobileRelightSyncResult(
    val succeeded: Boolean,
    val caseId: String? = null,
    val message: String = "",
    val retryable: Boolean = false,
)
