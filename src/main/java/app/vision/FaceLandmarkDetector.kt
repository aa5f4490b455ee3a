/*
 * Runs a MediaPipe face landmarker in video mode on one frame and turns its output into validated
 * face observations. detect passes the frame's rotation as processing options and wraps any
 * inference failure in a VisionException. It rejects results with too many faces or the wrong
 * landmark count, clamps and checks each coordinate, then remaps it according to the frame's
 * rotation. Video mode expects increasing timestamps across calls; close releases the underlying
 * landmarker.
 */
package app.vision

import app.gesture.model.ErrorCode2
import app.gesture.model.FaceObservation
import app.gesture.model.FrameOrientation
import app.gesture.model.NormalizedLandmark2
import app.gesture.model.VisionException
import app.gesture.model.VisionFrame
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.vision.core.ImageProcessingOptions
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker

class FaceLandmarkDetector(private val landmarker: FaceLandmarker, private val maxFaces: Int) : AutoCloseable {
    fun detect(frame: VisionFrame): List<FaceObservation> {
        val image = BitmapImageBuilder(frame.bitmap).build()
        val options = ImageProcessingOptions.builder().setRotationDegrees(frame.rotation.degrees).build()
        // Any Throwable, errors included, is rethrown as INFERENCE_FAILED_FACE with the original
        // cause attached.
        val result = try {
            landmarker.detectForVideo(
                image,
                options,
                frame.timestamp
            )
        } catch (cause: Throwable) {
            throw VisionException(ErrorCode2.INFERENCE_FAILED_FACE, "StarCollageVision FaceLandmarker VIDEO inference failed.", cause)
        }
        // Exceeding maxFaces is an error rather than a cue to truncate the list.
        if (result.faceLandmarks().size > maxFaces) {
            throw VisionException(ErrorCode2.LANDMARK_COUNT_MISMATCH, "FaceLandmarker returned more faces than the configured maximum.")
        }
        // One face with a landmark count other than 478 fails the whole call instead of being
        // skipped.
        return result.faceLandmarks().map { raw ->
            if (raw.size != 478) {
                throw VisionException(ErrorCode2.LANDMARK_COUNT_MISMATCH, "Every FaceLandmarker result must contain exactly 478 landmarks.")
            }
            FaceObservation(raw.map {
                // Finite values slightly out of range are clamped, so 1.02 becomes 1.0; NaN or
                // infinite values pass through unchanged so the check below rejects them. z is
                // only required to be finite.
                val x = if (it.x().isFinite()) it.x().coerceIn(0f, 1f) else it.x()
                val y = if (it.y().isFinite()) it.y().coerceIn(0f, 1f) else it.y()
                val z = it.z()
                if (!x.isFinite() || !y.isFinite() || !z.isFinite() || x !in 0f..1f || y !in 0f..1f) {
                    throw VisionException(ErrorCode2.INVALID_LANDMARK, "Normalized landmark is not finite or is outside [0, 1].")
                }
                // Under CW90 a point (0.2, 0.7) becomes (0.3, 0.2), and CW180 mirrors both axes.
                when (frame.rotation) {
                    FrameOrientation.NONE -> NormalizedLandmark2(x, y, z)
                    FrameOrientation.CW90 -> NormalizedLandmark2(1f - y, x, z)
                    FrameOrientation.CW180 -> NormalizedLandmark2(1f - x, 1f - y, z)
                    FrameOrientation.CW270 -> NormalizedLandmark2(y, 1f - x, z)
                }
            })
        }
    }

    override fun close() = landmarker.close()
}
