package animal.collage.snapshot

data class PostcardSnapshotV1(
    override val strategyVersion: Int,
    val layoutId: String,
    val blockColor: PostcardColorSnapshotV1,
    val quote: String,
    val heightRatio: Double,
    val previewToOutputRotationDegrees: Int,
) : CreativeEffectSnapshot {
    /**
     * Fixed for every instance, whatever the constructor arguments.
     */
    override val data: CreativeEffectId = CreativeEffectId.POSTCARD
}
