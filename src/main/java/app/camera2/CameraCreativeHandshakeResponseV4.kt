/*
 * Holds the handshake reply for the V4 contract, where capabilities again allow null entries and
 * the snapshot is a CameraCreativeSnapshotV4. Equality needs the exact same runtime class plus
 * deep equality of every field.
 */
package app.camera2

import pigeon.PigeonUtils

data class CameraCreativeHandshakeResponseV4(
    val negotiatedContractVersion: Long,
    val capabilities: List<String?>,
    val snapshot: CameraCreativeSnapshotV4
) {
    override fun equals(other: Any?): Boolean {
        if (other == null || other.javaClass != javaClass) {
            return false
        }
        if (this === other) {
            return true
        }
        val that = other as CameraCreativeHandshakeResponseV4
        // Fields are compared in declaration order and the && chain stops at the first mismatch,
        // so the snapshot is compared only when version and capabilities already match.
        return PigeonUtils.deepEquals(negotiatedContractVersion, that.negotiatedContractVersion) &&
            PigeonUtils.deepEquals(capabilities, that.capabilities) &&
            PigeonUtils.deepEquals(snapshot, that.snapshot)
    }

    /**
     * Hashes through PigeonUtils so it agrees with the deepEquals checks above.
     */
    override fun hashCode(): Int {
        var result = javaClass.hashCode()
        result = 31 * result + PigeonUtils.deepHash(negotiatedContractVersion)
        result = 31 * result + PigeonUtils.deepHash(capabilities)
        result = 31 * result + PigeonUtils.deepHash(snapshot)
        return result
    }
}
