/*
 * Holds per-stage durations; toString prints the array's elements, not its identity.
 */
package app.relight

data class StageTiming(
    val stageDurationsMs: LongArray
) {
    override fun toString(): String = "Timing(stageDurationsMs=${stageDurationsMs.contentToString()})"
}
