/*
 * Bundles model logits with letterbox metadata, the requested and actual delegate names, and
 * timings.
 */
package app.relight

data class ModelOutput(
    val logits: FloatArray,
    val meta: LetterboxMeta,
    val delegateName: String,
    val requestedDelegateName: String,
    val elapsedMs: Long,
    val stageDurationsMs: LongArray,
)
