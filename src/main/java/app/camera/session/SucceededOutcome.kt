/*
 * A successful creative freeze, carrying its snapshot, which may be null.
 */
package app.camera.session

import animal.collage.snapshot.CreativeEffectSnapshotEnvelope

data class SucceededOutcome(@JvmField val snapshot: CreativeEffectSnapshotEnvelope?) : CreativeOutcome
