package app.image

import animal.collage.snapshot.CreativeEffectSnapshotEnvelope

/**
 * Request to derive an image from [baseImageBytes].
 *
 * @property maxLongEdge long edge limit; defaults to [Int.MAX_VALUE].
 */
data class DerivedImageRequest(
    val baseRole: BaseRole = BaseRole.FILTER_OUTPUT,
    val baseImageBytes: ByteArray,
    val creativeSnapshot: CreativeEffectSnapshotEnvelope?,
    val timestampSnapshot: TimestampSnapshot?,
    val operation: DerivedOperation = DerivedOperation.DERIVE_AFTER_CAPTURE,
    val maxLongEdge: Int = Int.MAX_VALUE,
    val renderCreativeEffect: Boolean = true,
)
