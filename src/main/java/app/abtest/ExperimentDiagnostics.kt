/*
 * Records bucket, calculated, forced and effective variants for one assignment.
 */
package app.abtest

data class ExperimentDiagnostics(
    val experimentId: String,

    val bucket: Int,

    val calculatedVariant: VariantInfo,

    val forcedVariant: VariantInfo?,

    val effectiveVariant: VariantInfo,
)
