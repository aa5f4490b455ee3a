/*
 * One queued frame with its generation, timestamp, result callback and scheduling epoch.
 */
package app.vision

import app.gesture.model.VisionFrame
import app.postcard.MultiActionCallback

data class Pending(
    val frame: VisionFrame,
    val generation: Long,
    val timestampMs: Long,
    val callback: MultiActionCallback,
    val epoch: Long
)
