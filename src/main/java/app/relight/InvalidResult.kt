package app.relight

/**
 * RelightModelEnvelopeReadResult variant that keeps the throwable that produced it.
 */
data class InvalidResult(val cause: Throwable) : RelightModelEnvelopeReadResult {
    override fun toString(): String = "Invalid(cause=$cause)"
}
