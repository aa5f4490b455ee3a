/*
 * Pairs an acquired face landmarker runtime with its initialization time, whether it was
 * prewarmed, and an optional cached initialization time.
 */
package app.relight

data class AcquiredFaceLandmarkerRuntime(
    val runtime: FaceLandmarkerRuntime,
    val initElapsedMs: Long,
    val prewarmed: Boolean,
    val cachedInitElapsedMs: Long?,
)
