/*
 * Coordinates a StarCollageVision session with a generation counter, so that work tagged with an
 * older generation is ignored. reset bumps the generation and clears the state flags, then posts a
 * main-thread notification and releases the session on a named pipeline thread. finishFrame
 * prepares the session for one generation, records it as pendingTimestamp and pauses the session
 * unless the tracker is started and tracking for it. dispatchResult forwards a result to the main
 * thread only while all of these still match. The parameters named timestamp carry a generation
 * value and are compared against generation. The flags are guarded by lock, and session calls run
 * outside it.
 */
package app.camera4

import ai.ellalin.lumaq.CameraCaptureActivity
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.album.CameraUtils
import app.camera3.CameraCaptureCallback
import app.camera3.CameraFrameHandler
import app.camera3.DispatchRunnable
import app.camera3.DispatchTask
import app.gesture.model.ErrorCode2
import app.gesture.model.NormalizedLandmark2
import app.gesture.model.PipelineState
import app.gesture.model.VisionConfig
import app.gesture.model.VisionException
import app.gesture.model.VisionFrame
import app.gesture.model.VisionPoint
import app.gesture.model.VisionSize
import app.util.ThreadPools
import app.vision.SessionState
import app.vision.StarCollageVision

class VisionTracker(context: CameraCaptureActivity) {
    val vision = StarCollageVision(
        context,
        VisionConfig.LITE,
    )
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Guards started, tracking, generation, pendingTimestamp and lastTimestamp.
     */
    @JvmField val lock = Any()
    @JvmField var started = false
    @JvmField var tracking = false
    @JvmField var generation = 0L
    /**
     * Generation whose session setup completed; dispatchResult requires a result's generation to
     * equal it.
     */
    @JvmField var pendingTimestamp: Long? = null
    private var lastTimestamp: Long? = null

    /** The scheduled result timeout (TimeoutTask kind 2), removed when a newer one replaces it. */
    @JvmField var pendingFrame: Runnable? = null

    @Volatile
    @JvmField var frameListener: CameraFrameHandler? = null

    @Volatile
    @JvmField var resultListener: CameraCaptureCallback? = null

    fun reset() {
        synchronized(lock) {
            // Invalidates in-flight work, e.g. a result tagged 3 arriving after generation becomes
            // 4 returns early in dispatchResult.
            generation++
            started = false
            tracking = false
            pendingTimestamp = null
            lastTimestamp = null
        }
        // Notification and release are issued after the lock is released, so neither runs while
        // holding it.
        mainHandler.post(DispatchRunnable(this, 11))
        ThreadPools.executeNamed(
            VISION_PIPELINE_THREAD_NAME,
            ReleaseTask(vision, 0),
        )
    }

    fun finishFrame(timestamp: Long) {
        var shouldPause = false
        try {
            vision.prepare()
            synchronized(lock) {
                // A stopped tracker or a superseded generation pauses the session without
                // resetting it.
                if (!started || generation != timestamp) {
                    shouldPause = true
                }
            }
            if (shouldPause) {
                vision.pause()
                return
            }
            vision.reset(timestamp)
            if (vision.state == SessionState.PAUSED) {
                vision.resume()
            }
            // State is checked again because started, tracking or generation may change while the
            // unlocked session calls run.
            synchronized(lock) {
                if (started && generation == timestamp) {
                    pendingTimestamp = timestamp
                }
                // The session keeps running only when started, tracking and the generation all
                // still hold.
                shouldPause = !started || !tracking || generation != timestamp
            }
            if (shouldPause) {
                vision.pause()
            }
        } catch (e: Throwable) {
            // Whether or not it is logged, the pending generation is cleared below if still
            // current, so dispatchResult then drops its results.
            if (isRecoverable(e)) {
                Log.w("VisionTracker", "Vision session setup failed for generation $timestamp", e)
            }
            synchronized(lock) {
                if (generation == timestamp) {
                    pendingTimestamp = null
                }
            }
        }
    }

    fun dispatchResult(
        visionTracking: StarCollageVisionTracking,
        timestamp: Long,
        allowEmptyFingerGroups: Boolean,
    ) {
        synchronized(lock) {
            // For example, with generation 5 and pendingTimestamp 5, a result tagged 5 is posted
            // only while started and tracking are both true.
            if (!started || !tracking || generation != timestamp || pendingTimestamp != timestamp) {
                return
            }
        }
        mainHandler.post(CredentialTask(this, allowEmptyFingerGroups, timestamp, visionTracking, 0))
    }

    fun setTrackingEnabled(enabled: Boolean) {
        val triple = synchronized(lock) {
            // Tracking cannot be enabled before start; the request then leaves tracking false.
            tracking = started && enabled
            // The snapshot is taken under the lock, so the pipeline task sees one consistent trio
            // even if the fields change afterwards.
            Triple(tracking, generation, pendingTimestamp)
        }
        ThreadPools.executeNamed(
            VISION_PIPELINE_THREAD_NAME,
            DispatchTask(triple, this, 14),
        )
    }

    companion object {
        private const val VISION_PIPELINE_THREAD_NAME = "app.star_collage_vision.lifecycle"

        val EMPTY_TRACKING = StarCollageVisionTracking(
            0L,
            emptyList(),
            emptyList(),
            emptyList(),
            emptyList(),
            emptyList()
        )

        fun normalizeLandmark(
            landmark: NormalizedLandmark2,
            frame: VisionFrame,
            targetSize: VisionSize,
        ): VisionPoint {
            val p = CameraUtils.projectLandmark(
                landmark,
                frame.geometry,
                frame.rotation,
                frame.mirrored,
                targetSize
            )
            // Projected pixel coordinates are divided by the target size and clamped, e.g. x = 700
            // with width 640 gives 1.09, stored as 1.0.
            return VisionPoint(
                (p.x / targetSize.width).coerceIn(0f, 1f),
                (p.y / targetSize.height).coerceIn(0f, 1f)
            )
        }

        fun isRecoverable(error: Throwable): Boolean {
            val visionException = error as? VisionException ?: return true
            return visionException.errorCode !in setOf(
                ErrorCode2.FRAME_SUPERSEDED,
                ErrorCode2.STALE_RESULT_DISCARDED,
                ErrorCode2.PAUSED
            )
        }
    }
}
