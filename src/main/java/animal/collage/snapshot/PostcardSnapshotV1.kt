/*
 * Holds the decoded postcard fields as plain data; as a CreativeEntry it reports the postcard
 * effect id, and its strategy version as the index.
 */
package animal.collage.snapshot

data class PostcardSnapshotV1(
    val strategyVersion: Int,
    val layoutId: String,
    val blockColor: PostcardColorSnapshotV1,
    val quote: String,
    val heightRatio: Double,
    val previewToOutputRotationDegrees: Int,
) : CreativeEntry {
    override fun getData(): CreativeEffectId = CreativeEffectId.POSTCARD

    override fun getIndex(): Int = strategyVersion
}
