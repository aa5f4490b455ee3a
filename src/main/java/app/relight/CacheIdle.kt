package app.relight

/**
 * No model info file exists in the store root.
 */
object CacheIdle : RelightModelEnvelopeReadResult {
    override fun toString(): String = "Idle"
}
