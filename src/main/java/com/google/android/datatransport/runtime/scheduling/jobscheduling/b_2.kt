package com.google.android.datatransport.runtime.scheduling.jobscheduling

import app.gesture.model.Failure
import app.gesture.model.Success
import app.gesture.model.VisionFrame
import app.gesture.model.VisionResult
import app.gesture.model.VisionResultListener
import app.tasks.PreviewPipeline
import diagnostics.TraceSpan

/**
 * Result of one preview frame submitted by [PreviewPipeline.processFrame]: a success publishes the
 * face mask, a failure (or a mask that cannot be published) is reported as a frame failure. The
 * frame's bitmap is recycled once the result is handled.
 */
class b_2(
    private val pipeline: PreviewPipeline,
    private val frame: VisionFrame,
    private val trace: TraceSpan?,
    private val generation: Long,
) : VisionResultListener {
    override fun onResult(result: VisionResult) {
        try {
            when (result) {
                is Success -> try {
                    pipeline.publishMask(frame, result, trace)
                } catch (e: RuntimeException) {
                    pipeline.reportFrameFailure(generation, "mask_publish_failed")
                }
                is Failure -> pipeline.reportFrameFailure(generation, "inference_failed")
            }
        } finally {
            if (!frame.bitmap.isRecycled) frame.bitmap.recycle()
        }
    }
}
