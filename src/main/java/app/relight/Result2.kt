/*
 * Native LiteRT run result; hashCode and toString are overridden so the stage-duration array
 * hashes and prints by content.
 */
package app.relight

/**
 * Delegate name used and per-stage durations in milliseconds.
 */
data class LiteRtNativeResult(
    val delegateName: String,
    val stageDurationsMs: LongArray,
) {
    override fun hashCode(): Int {
        var result = delegateName.hashCode()
        result = 31 * result + stageDurationsMs.contentHashCode()
        return result
    }

    override fun toString(): String =
        "Result(delegateName=$delegateName, stageDurationsMs=${stageDurationsMs.contentToString()})"
}
