package app.model2

import app.abtest.ExperimentDefinition

/**
 * Override setter for one registered experiment.
 *
 * A non-null variant must belong to the experiment; the override itself is handed to
 * [overrideWriter], whose result is returned.
 */
class VariantOverrideGate(
    val experiment: ExperimentDefinition,
    val diagnosticsProvider: () -> Any?,
    private val overrideWriter: (String?) -> Boolean,
) {
    val experimentId: String = experiment.id

    /**
     * A null variantId skips the membership check and goes to overrideWriter as is. A non-null id
     * that no allocation uses throws IllegalArgumentException before the writer runs.
     */
    fun applyOverride(variantId: String?): Boolean {
        if (variantId != null) {
            require(experiment.allocations.any { it.variant.id == variantId }) {
                "Variant does not belong to experiment ${experiment.id}."
            }
        }

        return overrideWriter(variantId)
    }
}
