/*
 * Validates an experiment on construction, so assignment can rely on a non-blank ID, a non-empty
 * list of positive allocations summing to 100, and unique variant IDs.
 */
package app.abtest

data class ExperimentDefinition(
    val id: String,

    val status: ExperimentStatus,

    val allocations: List<ExperimentAllocation>,
) {
    init {
        require(id.isNotBlank()) { "Experiment ID must not be blank." }
        require(allocations.isNotEmpty()) { "Experiment allocations must not be empty." }
        require(allocations.all { it.percentage > 0 }) { "Experiment percentages must be positive." }
        require(allocations.sumOf { it.percentage } == 100) {
            "Experiment percentages must total 100."
        }
        val variantIds = allocations.map { it.variant.id }
        // A distinct count below the list size means some variant ID repeats.
        require(variantIds.distinct().size == allocations.size) {
            "Experiment variant IDs must be unique."
        }
    }
}
