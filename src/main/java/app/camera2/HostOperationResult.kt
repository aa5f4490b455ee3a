package app.camera2

import messages.MessageEquality

data class HostOperationResult(
    val accepted: Boolean,
    val code: String,
    val traceId: String
) {
    /**
     * Equal only to the exact same class with matching accepted, code and traceId.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null || other.javaClass != javaClass) {
            return false
        }
        if (this === other) {
            return true
        }
        val that = other as HostOperationResult
        return MessageEquality.bridgeDeepEquals(accepted, that.accepted) &&
            MessageEquality.bridgeDeepEquals(code, that.code) &&
            MessageEquality.bridgeDeepEquals(traceId, that.traceId)
    }

    /**
     * Keep the field order aligned with equals when adding fields.
     */
    override fun hashCode(): Int {
        var result = javaClass.hashCode()
        result = 31 * result + MessageEquality.bridgeDeepHash(accepted)
        result = 31 * result + code.hashCode()
        result = 31 * result + MessageEquality.bridgeDeepHash(traceId)
        return result
    }
}
