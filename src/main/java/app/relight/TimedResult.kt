/*
 * Value holder for one model execution's timings, compared and hashed over all three properties.
 */
package app.relight

/**
 * Immutable result of a model execution, holding its timings and a
 * human-readable [timingSummary].
 */
internal class TimedResult(
    val executeUs: Long,
    val timestampUs: Long,
    val timingSummary: String,
) {

    override fun toString(): String =
        "Result(executeUs=" + executeUs + "" + timestampUs + ", timingSummary=" + timingSummary + ")"

    /**
     * Combines the fields in declaration order with multiplier 31, over the same fields equals
     * compares, so equal results hash equally.
     */
    override fun hashCode(): Int =
        (executeUs.hashCode() * 31 + timestampUs.hashCode()) * 31 + timingSummary.hashCode()

    /**
     * Equality needs all three fields to match, including the exact timingSummary text.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TimedResult) return false

        if (executeUs != other.executeUs) return false

        if (timestampUs != other.timestampUs) return false

        if (timingSummary != other.timingSummary) return false

        return true
    }
}
