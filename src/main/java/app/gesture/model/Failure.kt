/*
 * Wraps a VisionException as the failure case of VisionResult.
 */
package app.gesture.model

data class Failure(
    val error: VisionException,
) : VisionResult()
