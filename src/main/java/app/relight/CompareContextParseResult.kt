/*
 * Pairs a nullable compare context with a nullable error string.
 */
package app.relight

data class CompareContextParseResult(
    val context: RelightDebugCompareContext?,
    val error: String?,
)
