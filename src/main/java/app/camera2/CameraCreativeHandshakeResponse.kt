/*
 * Holds a handshake reply made of a negotiated contract version, a capability list whose entries
 * may be null, and a snapshot. Equality and hashing are done field by field through PigeonUtils.
 */
package app.camera2

import pigeon.PigeonUtils

data class CameraCreativeHandshakeResponse(
    val negotiatedContractVersion: Long,
    val capabilities: List<String?>,
    val snapshot: CameraCreativeSnapshot
) {
    override fun equals(other: Any?): Boolean {
        // Runtime classes are compared before identity, so null returns false here and a subclass
        // instance never equals this one.
        if (other == null || other.javaClass != javaClass) {
            return false
        }
        if (this === other) {
            return true
        }
        val that = other as CameraCreativeHandshakeResponse
        return PigeonUtils.deepEquals(negotiatedContractVersion, that.negotiatedContractVersion) &&
            PigeonUtils.deepEquals(capabilities, that.capabilities) &&
            PigeonUtils.deepEquals(snapshot, that.snapshot)
    }

    override fun hashCode(): Int {
        var result = javaClass.hashCode()
        result = 31 * result + PigeonUtils.deepHash(negotiatedContractVersion)
        result = 31 * result + PigeonUtils.deepHash(capabilities)
        result = 31 * result + PigeonUtils.deepHash(snapshot)
        return result
    }
}
