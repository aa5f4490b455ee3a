package app.relight

import java.io.IOException

/**
 * Only stage and detail go into the message. delegateName and timings are kept as fields only.
 */
class RelightCancelledException(
    stageName: String,
    detail: String,
    val delegateName: String? = null,
    val timings: LongArray? = null,
) : IOException("Relight work cancelled at $stageName: $detail")
