/*
 * Holds a committed asset's identity and whether writing created it.
 */
package pelnerex.gallery

data class AnimalCoAssetPendingCommit(
    val identity: PelneRexIdentity,
    @JvmField val createdNew: Boolean
)
