/*
 * Wraps one BlockReason as a value whose printed form is Blocked(reason=…).
 */
package app.filter

data class BlockedResult(val reason: BlockReason) {
    override fun toString(): String = "Blocked(reason=$reason)"
}
