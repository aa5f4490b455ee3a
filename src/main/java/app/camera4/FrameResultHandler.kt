/*
 * Turns one vision result for a single captured frame into a StarCollageVisionTracking and hands
 * it to the VisionTracker, then recycles the frame's bitmap. On success, it takes fingertip groups
 * from up to VisionConfig.LITE.maxHands hands and landmarks from up to two faces, and normalizes
 * every point to 0..1 against width and height. It also derives a bounding box for each face. On a
 * recoverable failure it dispatches the shared empty tracking, and other failures send nothing.
 * The timestamp passed on is checked by dispatchResult against the tracker's current generation.
 */
package app.camera4

import android.graphics.Bitmap
import app.gesture.model.Failure
import app.gesture.model.HandObservation
import app.gesture.model.Success
import app.gesture.model.VisionConfig
import app.gesture.model.VisionFrame
import app.gesture.model.VisionResult
import app.gesture.model.VisionResultListener
import app.gesture.model.VisionSize
import kotlin.math.abs

internal class FrameResultHandler(
    private val width: Int,
    private val height: Int,
    private val tracker: VisionTracker,
    private val timestamp: Long,
    private val bitmap: Bitmap,
    private val frame: VisionFrame,
) : VisionResultListener {

    override fun onResult(result: VisionResult) {
        try {
            when (result) {
                is Success -> {
                    val size = VisionSize(width.toFloat(), height.toFloat())
                    // A hand is kept only when its fingertip lookup yields exactly five points,
                    // and hands beyond the configured maximum are cut off before normalization.
                    val fingerGroups = result.observation.hands
                        .asSequence()
                        .map { hand -> HandObservation.fingertipIndices.map { hand.landmarks[it] } }
                        .filter { it.size == 5 }
                        .take(VisionConfig.LITE.maxHands)
                        .map { it.map { point -> VisionTracker.normalizeLandmark(point, frame, size) } }
                        .filter { it.size == 5 }
                        .toList()
                    val faceLandmarks = result.observation.faces
                        .take(2)
                        .mapNotNull { face ->
                            // Drops landmarks with NaN or infinite coordinates.
                            val landmarks = face.landmarks
                                .filter {
                                    // NaN fails every comparison and infinity exceeds MAX_VALUE,
                                    // so both fail this check.
                                    abs(it.x) <= Float.MAX_VALUE &&
                                            abs(it.y) <= Float.MAX_VALUE &&
                                            abs(it.z) <= Float.MAX_VALUE
                                }
                                .map { VisionTracker.normalizeLandmark(it, frame, size) }
                            // A face survives only if no landmark was dropped, e.g. 10 landmarks
                            // with one NaN keeps 9, 9 != 10, and the whole face becomes null and
                            // is skipped.
                            landmarks.takeIf { it.size == face.landmarks.size }
                        }
                    // Each box is the min/max of normalized coordinates, so it lies within 0..1;
                    // faces whose landmarks collapse to a line or point, such as all clamped to x
                    // = 1, give right == left and are dropped.
                    val faceBounds = faceLandmarks.mapNotNull { landmarks ->
                        val left = landmarks.minOf { it.x }
                        val top = landmarks.minOf { it.y }
                        val right = landmarks.maxOf { it.x }
                        val bottom = landmarks.maxOf { it.y }
                        StarCollageFaceBounds(left, top, right, bottom).takeIf {
                            right > left && bottom > top
                        }
                    }
                    // Passes true here, whereas the recoverable-failure path passes false.
                    tracker.dispatchResult(
                        visionTracking = StarCollageVisionTracking(
                            timestampMs = result.observation.timestampMs,
                            fingerGroups = fingerGroups,
                            faceBounds = faceBounds,
                            faceLandmarks = faceLandmarks,
                            debugHandMasks = emptyList(),
                            debugFaceMasks = emptyList(),
                        ),
                        timestamp = timestamp,
                        allowEmptyFingerGroups = true,
                    )
                }

                is Failure -> {
                    // Any non-VisionException error counts as recoverable; superseded, stale and
                    // paused errors send nothing.
                    if (VisionTracker.isRecoverable(result.error)) {
                        tracker.dispatchResult(
                            visionTracking = VisionTracker.EMPTY_TRACKING,
                            timestamp = timestamp,
                            allowEmptyFingerGroups = false,
                        )
                    }
                }
            }
        } finally {
            // The handler releases the bitmap once the result is handled, on both branches and
            // even if mapping or dispatch throws.
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
        }
    }
}
