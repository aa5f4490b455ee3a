/*
 * Aligns a burst of linear frames to its first frame through an OpenCV-backed alignment backend.
 * It falls back to a reference-only set when there is a single frame, when OpenCV did not
 * initialise, or when the backend throws. OpenCV availability is probed once, when the aligner is
 * constructed, and kept in a field. Each fallback returns a one-element frame list holding the
 * reference, plus an alignment_status entry and, for failures, an alignment_fallback_reason, so
 * downstream fusion sees a single frame.
 */
package app.multiframe

import app.onboarding.AlignmentBackend
import android.util.Log
import app.codec.LinearRawBitmap
import app.imaging.RelightSupport
import app.util.Logger
import org.opencv.android.OpenCVLoader

class MultiFrameAligner {
    /**
     * An UnsatisfiedLinkError, a reflection failure or a runtime exception during probing marks
     * OpenCV as unavailable instead of failing construction.
     */
    private val opencvAvailable = try {
        OpenCVLoader::class.java
        // initDebug is tried only when initLocal returns false.
        RelightSupport.invokeOpenCvFlag("initLocal") ||
            RelightSupport.invokeOpenCvFlag("initDebug")
    } catch (ignored: UnsatisfiedLinkError) {
        false
    } catch (ignored: ReflectiveOperationException) {
        false
    } catch (ignored: RuntimeException) {
        false
    }
    private val alignmentBackend = AlignmentBackend(29)

    fun align(frames: ArrayList<LinearRawBitmap>): AlignedFrameSet {
        require(frames.isNotEmpty()) { "frames must not be empty." }
        require(frames.size > 0) { "referenceIndex must point to a frame." }
        // The first frame is always the reference.
        val reference = frames[0]

        if (frames.size == 1) {
            return AlignedFrameSet(
                reference = reference,
                frames = listOf(reference),
                status = AlignmentStatus.REFERENCE_ONLY,
                metadata = mapOf("alignment_status" to "reference_only")
            )
        }
        if (!opencvAvailable) {
            return AlignedFrameSet(
                reference = reference,
                frames = listOf(reference),
                status = AlignmentStatus.OPENCV_UNAVAILABLE,
                metadata = mapOf(
                    "alignment_status" to "opencv_unavailable",
                    "alignment_fallback_reason" to "opencv_load_failed"
                )
            )
        }

        // Only UnsatisfiedLinkError and RuntimeException are turned into ALIGNMENT_FAILED results;
        // other throwables propagate to the caller.
        return try {
            alignmentBackend.alignFrames(frames)
        } catch (error: UnsatisfiedLinkError) {
            // Logging failures are ignored so the fallback result is still returned.
            try {
                Logger.log(Log.WARN, "MultiFrameAligner", "align: OpenCV native runtime is unavailable.", error)
            } catch (ignored: RuntimeException) {
            }
            alignmentFailed(reference, "opencv_native_error")
        } catch (error: RuntimeException) {
            try {
                Logger.log(Log.WARN, "MultiFrameAligner", "align: OpenCV alignment backend failed.", error)
            } catch (ignored: RuntimeException) {
            }
            alignmentFailed(reference, "backend_exception")
        }
    }

    companion object {
        /**
         * Keeps only the reference frame, so fusing this set falls back to reference-only.
         */
        private fun alignmentFailed(reference: LinearRawBitmap, reason: String): AlignedFrameSet {
            return AlignedFrameSet(
                reference = reference,
                frames = listOf(reference),
                status = AlignmentStatus.ALIGNMENT_FAILED,
                metadata = mapOf(
                    "alignment_status" to "alignment_failed",
                    "alignment_fallback_reason" to reason
                )
            )
        }
    }
}
