/*
 * Holds one experiment's status, variant ids, bucket, and its calculated, forced and effective
 * variant ids.
 */
package app.model2

import app.abtest.ExperimentStatus

data class ExperimentDebugSnapshot(
    val experimentId: String,
    val status: ExperimentStatus,
    val variantIds: ArrayList<String>,
    val bucket: Int,
    val calculatedVariantId: String,
    val forcedVariantId: String?,
    val effectiveVariantId: String,
)
