/*
 * Holds the same handshake reply shape for the V3 contract, but capabilities may not hold null
 * entries and the snapshot is a CameraCreativeSnapshotV3. Equality and hashing both go through
 * PigeonUtils, so equal values hash alike.
 */
package app.camera2

import pigeon.PigeonUtils

data class CameraCreativeHandshakeResponseV3(
    val negotiatedContractVersion: Long,
    val capabilities: List<String>,
    val snapshot: CameraCreativeSnapshotV3
) {
    override fun equals(other: Any?): Boolean {
        if (other == null || other.javaClass != javaClass) {
            return false
        }
        if (this === other) {
            return true
        }
        val that = other as CameraCreativeHandshakeResponseV3
        return PigeonUtils.deepEquals(negotiatedContractVersion, that.negotiatedContractVersion) &&
            PigeonUtils.deepEquals(capabilities, that.capabilities) &&
            PigeonUtils.deepEquals(snapshot, that.snapshot)
    }

    /**
     * Hashes through PigeonUtils to agree with deepEquals, seeded with the class hash.
     */
    override fun hashCode(): Int {
        // With seed s and field hashes 1, 2 and 3, the fold gives ((31s+1)*31+2)*31+3 = 29791s +
        // 1026, wrapping on Int overflow.
        var result = javaClass.hashCode()
        result = 31 * result + PigeonUtils.deepHash(negotiatedContractVersion)
        result = 31 * result + PigeonUtils.deepHash(capabilities)
        result = 31 * result + PigeonUtils.deepHash(snapshot)
        return result
    }
}
