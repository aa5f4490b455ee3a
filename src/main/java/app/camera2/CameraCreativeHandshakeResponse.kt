package app.camera2

import messages.MessageEquality

data class CameraCreativeHandshakeResponse(
    val negotiatedContractVersion: Long,
    val capabilities: List<String?>,
    val snapshot: CameraCreativeSnapshot
) {
    override fun equals(other: Any?): Boolean {
        // Only the exact runtime class matches, so a subclass instance never compares equal.
        if (other == null || other.javaClass != javaClass) {
            return false
        }
        if (this === other) {
            return true
        }
        val that = other as CameraCreativeHandshakeResponse
        return MessageEquality.handshakeDeepEquals(negotiatedContractVersion, that.negotiatedContractVersion) &&
            MessageEquality.handshakeDeepEquals(capabilities, that.capabilities) &&
            MessageEquality.handshakeDeepEquals(snapshot, that.snapshot)
    }

    /**
     * Every field compared in equals is mixed in here through the matching helper; keep both
     * methods in step.
     */
    override fun hashCode(): Int {
        var result = javaClass.hashCode()
        result = 31 * result + MessageEquality.handshakeDeepHash(negotiatedContractVersion)
        result = 31 * result + MessageEquality.handshakeDeepHash(capabilities)
        result = 31 * result + MessageEquality.handshakeDeepHash(snapshot)
        return result
    }
}
