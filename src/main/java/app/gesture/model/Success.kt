/*
 * Wraps one VisionObservation as the success case of VisionResult.
 */
package app.gesture.model

data class Success(
    val observation: VisionObservation,
) : VisionResult()
