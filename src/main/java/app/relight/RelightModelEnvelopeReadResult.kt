package app.relight

/**
 * Outcome of reading the cached model query envelope: ValidEnvelope, ExpiredEnvelope,
 * InvalidResult, CacheAbsent or CacheIdle.
 */
sealed interface RelightModelEnvelopeReadResult
