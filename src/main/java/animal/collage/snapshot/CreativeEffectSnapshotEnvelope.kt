/*
 * Holds the decoded top-level schema version, effect type and the snapshot the codec produced.
 */
package animal.collage.snapshot

data class CreativeEffectSnapshotEnvelope(
    val schemaVersion: Int,
    val creativeType: CreativeEffectId,
    val snapshot: CreativeEntry,
)
