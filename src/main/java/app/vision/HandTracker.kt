/*
 * Runs MediaPipe hand landmark detection on video frames and turns each detected hand into a
 * HandObservation. detect builds an image and passes the frame's rotation to the landmarker. It
 * runs video-mode inference with the frame timestamp, and MediaPipe expects those timestamps to
 * increase. It then checks hand and landmark counts and remaps normalized points according to the
 * frame rotation. Next it averages five landmarks into a palm centre and drops hands that fail
 * isPlausible. Closing the tracker closes the wrapped landmarker.
 */
package app.vision

import app.gesture.model.ErrorCode
import app.gesture.model.FrameOrientation
import app.gesture.model.HandGeometry
import app.gesture.model.HandObservation
import app.gesture.model.HandednessClassification
import app.gesture.model.NormalizedLandmark2
import app.gesture.model.VisionException
import app.gesture.model.VisionFrame
import app.gesture.model.WorldLandmark
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.vision.core.ImageProcessingOptions
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker
import kotlin.math.abs
import kotlin.math.hypot

class HandTracker(
    private val landmarker: HandLandmarker,
    private val maxHands: Int,
) : AutoCloseable {
    fun detect(frame: VisionFrame): List<HandObservation> {
        val image = BitmapImageBuilder(frame.bitmap).build()
        val options = ImageProcessingOptions.builder()
            .setRotationDegrees(frame.rotation.degrees).build()
        // Any failure from the landmarker, errors included, is rethrown as a VisionException that
        // keeps the original as its cause.
        val result = try {
            landmarker.detectForVideo(image, options, frame.timestamp)
        } catch (cause: Throwable) {
            throw VisionException(ErrorCode.INFERENCE_FAILED_HAND, "StarCollageVision HandLandmarker VIDEO inference failed.", cause)
        }
        val normalized = result.landmarks()
        val world = result.worldLandmarks()
        val handedness = result.handedness()
        // All three lists are capped at maxHands, but handedness may still be shorter than
        // normalized, which getOrNull below tolerates.
        if (normalized.size > maxHands || world.size > maxHands || handedness.size > maxHands) {
            throw VisionException(ErrorCode.LANDMARK_COUNT_MISMATCH, "HandLandmarker returned more hands than the configured maximum.", null)
        }
        if (normalized.size != world.size) {
            throw VisionException(ErrorCode.LANDMARK_COUNT_MISMATCH, "Hand normalized and world result counts differ.", null)
        }
        return normalized.indices.mapNotNull { index ->
            val points = normalized[index]
            val worldPoints = world[index]
            // Each hand must have exactly 21 points, because isPlausible and the palm polygon
            // index fixed landmark positions.
            if (points.size != 21 || worldPoints.size != 21) {
                throw VisionException(ErrorCode.LANDMARK_COUNT_MISMATCH, "Every HandLandmarker result must contain exactly 21 landmarks.", null)
            }
            // Example for CW90: (x, y) becomes (1 - y, x), so a point at (0.2, 0.7) maps to (0.3,
            // 0.2), and z is kept as it is.
            val fileFrame = points.map {
                when (frame.rotation) {
                    FrameOrientation.NONE -> NormalizedLandmark2(it.x(), it.y(), it.z())
                    FrameOrientation.CW90 -> NormalizedLandmark2(1f - it.y(), it.x(), it.z())
                    FrameOrientation.CW180 -> NormalizedLandmark2(1f - it.x(), 1f - it.y(), it.z())
                    FrameOrientation.CW270 -> NormalizedLandmark2(it.y(), 1f - it.x(), it.z())
                }
            }
            val world = worldPoints.map { WorldLandmark(it.x(), it.y(), it.z()) }
            // The palm centre is the per-axis mean of the MCP_INDICES landmarks, so x values of
            // 0.4, 0.5, 0.6, 0.5 and 0.5 give 0.5.
            val palm = NormalizedLandmark2(MCP_INDICES.map { fileFrame[it].x }.average().toFloat(), MCP_INDICES.map { fileFrame[it].y }.average().toFloat(), MCP_INDICES.map { fileFrame[it].z }.average().toFloat())
            // Only the top category is kept, and a blank category name falls back to the display
            // name. A missing handedness entry leaves side null.
            val side = handedness.getOrNull(index)?.firstOrNull()?.let {
                val name = it.categoryName().ifBlank { it.displayName() }
                HandednessClassification(it.index(), name, it.score())
            }
            // An implausible hand becomes null and mapNotNull drops it, so the result can hold
            // fewer entries than the landmarker reported.
            HandObservation(fileFrame, world, side, palm)
                .takeIf { isPlausible(fileFrame) }
        }
    }

    /**
     * Returns false for non-finite values, x or y outside 0..1, a palm width (5 to 17) or length
     * (0 to 9) under 0.02, or a palm area ratio under 0.08.
     */
    private fun isPlausible(landmarks: List<NormalizedLandmark2>): Boolean {
        if (landmarks.size != 21) return false
        for (point in landmarks) {
            if (!point.x.isFinite() || !point.y.isFinite() || !point.z.isFinite()) return false
            if (point.x !in 0f..1f || point.y !in 0f..1f) return false
        }
        val palmWidth = hypot(landmarks[5].x - landmarks[17].x, landmarks[5].y - landmarks[17].y)
        val palmLength = hypot(landmarks[0].x - landmarks[9].x, landmarks[0].y - landmarks[9].y)
        if (palmWidth < 0.02f || palmLength < 0.02f) return false
        // Shoelace area of the palm polygon, relative to the palm's width times length.
        val polygon = HandGeometry.PALM_POLYGON
        var twiceArea = 0f
        // The sum walks the first five polygon indices and wraps from the fifth back to the first
        // to close the shape.
        for (i in 0 until 5) {
            val current = landmarks[polygon[i]]
            val next = landmarks[polygon[(i + 1) % 5]]
            twiceArea += next.y * current.x - next.x * current.y
        }
        // Example: twiceArea 0.004 gives an area of 0.002, and with width 0.1 and length 0.2 the
        // ratio is 0.002 / 0.02 = 0.1, which passes.
        val ratio = abs(twiceArea) / 2f / (palmWidth * palmLength)
        return ratio.isFinite() && ratio >= 0.08f
    }

    override fun close() = landmarker.close()

    companion object {
        // These indices are averaged only for the palm centre in detect.
        private val MCP_INDICES = intArrayOf(0, 5, 9, 13, 17)
    }
}
