/*
 * Tracks a vision pipeline's lifecycle state and the bookkeeping for frames handed to a thread
 * pool, with shared fields guarded by lock. state gates submission, and lastGeneration and
 * lastTimestamp track ordering within a generation. pendingFrame holds one waiting frame, and
 * resetCount acts as an epoch bumped by markReady and reset. reset starts a strictly larger
 * generation and fails the dropped frame's callback as stale.
 */
package app.vision

import app.gesture.model.ErrorCode2
import app.gesture.model.Failure
import app.gesture.model.PipelineState
import app.gesture.model.VisionException
import app.gesture.model.VisionFrame
import app.gesture.model.VisionResult
import app.update.DispatchTask
import java.util.concurrent.ThreadPoolExecutor

internal class FrameScheduler(
    val executor: ThreadPoolExecutor,
    val process: (VisionFrame) -> VisionResult,
    val onReleasedAndIdle: () -> Unit
) {
    val lock = Object()
    var state = PipelineState.IDLE
    var lastGeneration: Long? = null
    var lastTimestamp = Long.MIN_VALUE
    var pendingFrame: Pending? = null
    var scheduled = false
    var resetCount: Long = 0

    /**
     * Reads state without taking lock; only READY passes, and every other state throws its own
     * error code.
     */
    fun checkPrepared() {
        when (state) {
            PipelineState.IDLE, PipelineState.CREATING, PipelineState.CLOSING_PIPELINE -> throw VisionException(ErrorCode2.NOT_PREPARED, "StarCollageVision must be prepared before submitting frames.")
            PipelineState.READY -> Unit
            PipelineState.PAUSED -> throw VisionException(ErrorCode2.PAUSED, "StarCollageVision is paused.")
            PipelineState.RELEASED -> throw VisionException(ErrorCode2.RELEASED, "StarCollageVision is released.")
        }
    }

    /**
     * On rejection, scheduled is cleared only if the frame's epoch is still current, so a stale
     * frame cannot clear a newer frame's flag. The frame's callback then receives an
     * INFERENCE_FAILED_PIPELINE failure, and any exception it throws is ignored.
     */
    fun enqueue(pending: Pending) {
        try {
            executor.execute(DispatchTask(this, pending, 3))
        } catch (cause: Throwable) {
            synchronized(lock) { if (scheduled && pending.epoch == resetCount) scheduled = false }
            val failure = Failure(VisionException(
                ErrorCode2.INFERENCE_FAILED_PIPELINE,
                "StarCollageVision scheduler could not enqueue a frame.",
                cause
            ))
            try {
                pending.callback.invoke(failure)
            } catch (ignored: Throwable) {
            }
        }
    }

    /**
     * Only IDLE or CREATING advance to READY, clearing the generation and timestamp history;
     * READY, PAUSED and CLOSING_PIPELINE are left untouched.
     */
    fun markReady() {
        synchronized(lock) {
            when (state) {
                PipelineState.RELEASED -> throw VisionException(ErrorCode2.RELEASED, "StarCollageVision scheduler is released.")
                PipelineState.READY, PipelineState.PAUSED, PipelineState.CLOSING_PIPELINE -> return
                PipelineState.IDLE, PipelineState.CREATING -> Unit
            }
            state = PipelineState.READY
            lastGeneration = null
            lastTimestamp = Long.MIN_VALUE
            resetCount += 1
        }
    }

    /**
     * Works while READY or PAUSED. After reset(5), calling reset(5) or reset(3) throws
     * GENERATION_RESET_REQUIRED, while reset(6) succeeds.
     */
    fun reset(generation: Long) {
        if (generation <= 0) throw VisionException(ErrorCode2.INVALID_FRAME, "Generation must be positive.")
        val callback = synchronized(lock) {
            when (state) {
                PipelineState.IDLE, PipelineState.CREATING, PipelineState.CLOSING_PIPELINE -> throw VisionException(ErrorCode2.NOT_PREPARED, "StarCollageVision must be prepared before reset.")
                PipelineState.READY, PipelineState.PAUSED -> Unit
                PipelineState.RELEASED -> throw VisionException(ErrorCode2.RELEASED, "StarCollageVision is released.")
            }
            if (lastGeneration?.let { generation <= it } == true) throw VisionException(ErrorCode2.GENERATION_RESET_REQUIRED, "Reset generation must strictly increase.")
            lastGeneration = generation
            lastTimestamp = Long.MIN_VALUE
            resetCount += 1
            val pendingCallback = pendingFrame?.callback
            pendingFrame = null
            pendingCallback
        }
        // The dropped frame's callback is told outside the lock that its result is stale.
        if (callback != null) {
            val result = discardedResult()
            try {
                callback.invoke(result)
            } catch (ignored: Throwable) {
            }
        }
    }

    fun discardedResult(): Failure = Failure(VisionException(
        ErrorCode2.STALE_RESULT_DISCARDED,
        "StarCollageVision result belongs to an inactive lifecycle or generation."
    ))
}
