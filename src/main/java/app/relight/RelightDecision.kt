/*
 * Holds whether inference should run, together with the list of skip reasons.
 */
package app.relight

data class RelightDecision(
    val shouldInfer: Boolean,
    val reasons: List<RelightSkipReason>,
)
