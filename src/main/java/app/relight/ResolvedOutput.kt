package app.relight

import app.postcard.PostcardConfig
import java.io.File

/**
 * expectedInputSize may be null. The other fields are always set.
 */
data class ResolvedOutput(
    val filterOutput: File,
    val snapshot: PostcardConfig,
    val fingerprint: String,
    val expectedInputSize: ImageSize?,
)
