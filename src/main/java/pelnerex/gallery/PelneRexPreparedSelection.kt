/*
 * Bundles a prepared material with its identity, config and catalog versions, sibling theme
 * materials and analytics values.
 */
package pelnerex.gallery

data class PreparedSelection(
    val identity: PelneRexIdentity,
    val configVersion: String,
    val catalogSchemaVersion: Int,
    val material: PreparedMaterial,
    val themeMaterials: List<PlayMaterial>,
    val analyticsValues: PelneRexAnalyticsValues,
)
