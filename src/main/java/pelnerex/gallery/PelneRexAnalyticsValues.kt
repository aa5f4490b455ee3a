/*
 * Value holder for four analytics fields, with equality, hashing and text form built over all
 * four, like a data class.
 */
package pelnerex.gallery

class PelneRexAnalyticsValues(
    val statAnimalMaterialId: String,
    val statCategoryId: String,
    val statSeriesId: String,
    val statPosition: Int
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PelneRexAnalyticsValues) return false
        if (statAnimalMaterialId != other.statAnimalMaterialId) return false
        if (statCategoryId != other.statCategoryId) return false
        if (statSeriesId != other.statSeriesId) return false
        return statPosition == other.statPosition
    }

    /**
     * Folds the fields in declaration order with multiplier 31, so objects that are equal under
     * equals always share a hash. Int overflow just wraps.
     */
    override fun hashCode(): Int {
        var result = statAnimalMaterialId.hashCode()
        result = result * 31 + statCategoryId.hashCode()
        result = result * 31 + statSeriesId.hashCode()
        result = result * 31 + statPosition
        return result
    }

    /**
     * Prints every field in declaration order, e.g.
     * PelneRexAnalyticsValues(statAnimalMaterialId=a, statCategoryId=b, statSeriesId=c,
     * statPosition=2).
     */
    override fun toString(): String {
        return "PelneRexAnalyticsValues(statAnimalMaterialId=" +
            statAnimalMaterialId +
            ", statCategoryId=" +
            statCategoryId +
            ", statSeriesId=" +
            statSeriesId +
            ", statPosition=" +
            statPosition +
            ")"
    }
}
