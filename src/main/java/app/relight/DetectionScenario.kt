/*
 * Names one detection configuration: a performance mode, a minimum face size and whether landmarks
 * are wanted.
 */
package app.relight

data class DetectionScenario(
    val name: String,
    val performanceMode: Int,
    val minFaceSize: Float,
    val landmarks: Boolean,
)
