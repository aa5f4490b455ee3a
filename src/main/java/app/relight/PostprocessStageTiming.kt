/*
 * Holds the name and elapsed milliseconds of one postprocessing stage.
 */
package app.relight

data class PostprocessStageTiming(
    val name: String,
    val durationMs: Long,
)
