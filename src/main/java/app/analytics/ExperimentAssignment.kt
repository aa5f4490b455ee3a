package app.analytics

import app.abtest.ABTestOverrides
import app.abtest.ExperimentDefinition

object ExperimentAssignment {
    /** The id of the variant in effect for this install, a debug override first. */
    fun getEffectiveValue(experiment: ExperimentDefinition): String {
        val runtime = ABTestOverrides.runtime
            ?: throw IllegalStateException("ABTest must be initialized by the Application.")
        return runtime.manager.assign(experiment).effectiveVariant.id
    }
}
