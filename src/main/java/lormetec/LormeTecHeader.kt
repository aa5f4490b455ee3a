package lormetec

import java.util.UUID

// Immutable lormetec file header
data class LormeTecHeader(
    val protocolVersion: Int,
    val headerLength: Int,
    val dimension: Int,
    val payloadFormat: Int,
    val protectionAlgorithm: Int,
    val backend: Int,
    val inputColorSpace: Int,
    val inputTransferFunction: Int,
    val outputColorSpace: Int,
    val outputTransferFunction: Int,
    val signatureAlgorithm: Int,
    val payloadLength: Long,
    val resourceVersion: Long,
    val resourceId: UUID,
    val nonce: ByteArray,
    val protectedPayloadSha256: String,
)
