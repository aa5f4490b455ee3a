package app.camera2

import contracts.ContractEqualityV4

data class CameraCreativeHandshakeResponseV4(
    val negotiatedContractVersion: Long,
    val capabilities: List<String?>,
    val snapshot: CameraCreativeSnapshotV4
) {
    /**
     * Same exact-class rule, so V3 and V4 responses holding identical values never compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null || other.javaClass != javaClass) {
            return false
        }
        if (this === other) {
            return true
        }
        val that = other as CameraCreativeHandshakeResponseV4
        return ContractEqualityV4.deepEquals(negotiatedContractVersion, that.negotiatedContractVersion) &&
            ContractEqualityV4.deepEquals(capabilities, that.capabilities) &&
            ContractEqualityV4.deepEquals(snapshot, that.snapshot)
    }

    /**
     * Hashes through ContractEqualityV4 so it agrees with the deepEquals checks above.
     */
    override fun hashCode(): Int {
        var result = javaClass.hashCode()
        result = 31 * result + ContractEqualityV4.deepHash(negotiatedContractVersion)
        result = 31 * result + ContractEqualityV4.deepHash(capabilities)
        result = 31 * result + ContractEqualityV4.deepHash(snapshot)
        return result
    }
}
