/*
 * Immutable snapshot for the retro sparkle effect. It reports RETRO_SPARKLE as its data and
 * strategyVersion as its index, which RetroSparkleStrategy requires to be 1.
 */
package animal.collage.snapshot

// Retro Sparkle 策略 V1 的快照。
internal data class RetroSparkleSnapshotV1(
    val strategyVersion: Int,
    val assetCatalogVersion: Int,
    val templateId: String,
    val freezeFrameId: String,
    val isOutputMirrored: Boolean,
    val captureOrientation: CaptureOrientation,
    val sparkleState: RetroSparkleState,
) : CreativeEntry {
    override fun getData(): CreativeEffectId = CreativeEffectId.RETRO_SPARKLE

    override fun getIndex(): Int = strategyVersion
}
