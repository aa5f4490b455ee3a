package app.relight

/**
 * The model info file exists but is not a query cache (it carries no query chipset).
 */
object CacheAbsent : RelightModelEnvelopeReadResult {
    override fun toString(): String = "NotQueryCache"
}
