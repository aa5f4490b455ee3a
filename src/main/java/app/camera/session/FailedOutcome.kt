/*
 * Failure result of a creative run carrying its reason; toString gives, for example,
 * "Failed(error=FREEZE_TIMEOUT)".
 */
package app.camera.session

data class FailedOutcome(val error: FailureReason) : CreativeOutcome {
    override fun toString(): String = "Failed(error=$error)"
}
