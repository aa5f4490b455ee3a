package pelnerex.gallery

/**
 * Groups an identity's prepared main and theme materials with config and analytics values.
 */
internal data class PelneRexPreparedSelection(
    val identity: PelneRexIdentity,
    val configVersion: String,
    val catalogSchemaVersion: Int,
    val material: PelneRexPreparedMaterial,
    val themeMaterials: List<PelneRexPreparedMaterial>,
    val analyticsValues: PelneRexAnalyticsValues,
)
