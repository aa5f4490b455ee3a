package lormetec

import java.util.UUID

/**
 * Manifest values for one LUT resource, passed to LormeTecReader.parse.
 */
data class LutExpectation(
    val resourceId: UUID,
    val resourceVersion: Long,
    val fileSha256: String,
    val canonicalSha256: String
)
