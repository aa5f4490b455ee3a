/*
 * Pairs a variant with its percentage share of 100 buckets.
 */
package app.abtest

data class ExperimentAllocation(
    val variant: VariantInfo,

    val percentage: Int,
)
