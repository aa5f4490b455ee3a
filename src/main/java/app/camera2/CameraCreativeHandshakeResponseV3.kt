package app.camera2

import contracts.ContractEqualityV3

data class CameraCreativeHandshakeResponseV3(
    val negotiatedContractVersion: Long,
    val capabilities: List<String>,
    val snapshot: CameraCreativeSnapshotV3
) {
    /**
     * The exact-class check means a CameraCreativeHandshakeResponse with the same values never
     * equals this V3 type.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null || other.javaClass != javaClass) {
            return false
        }
        if (this === other) {
            return true
        }
        val that = other as CameraCreativeHandshakeResponseV3
        return ContractEqualityV3.deepEquals(negotiatedContractVersion, that.negotiatedContractVersion) &&
            ContractEqualityV3.deepEquals(capabilities, that.capabilities) &&
            ContractEqualityV3.deepEquals(snapshot, that.snapshot)
    }

    /**
     * Hashes through ContractEqualityV3 to agree with deepEquals, seeded with the class hash.
     */
    override fun hashCode(): Int {
        var result = javaClass.hashCode()
        result = 31 * result + ContractEqualityV3.deepHash(negotiatedContractVersion)
        result = 31 * result + ContractEqualityV3.deepHash(capabilities)
        result = 31 * result + ContractEqualityV3.deepHash(snapshot)
        return result
    }
}
