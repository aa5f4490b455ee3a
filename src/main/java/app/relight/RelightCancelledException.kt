package app.relight

import java.io.IOException

/**
 * Only stage and reason go into the message. detail and frameIds are kept as fields only.
 */
class RelightCancelledException2(
    stage: String,
    reason: String,
    val detail: String? = null,
    val frameIds: LongArray? = null,
) : IOException("Relight work cancelled at $stage: $reason")
