/*
 * Runs a live face-landmark preview over camera frames and draws sparkle masks on an overlay view.
 * Frames reach frameQueue from the camera. processFrame takes the ready one, converts it to a
 * small ARGB bitmap and submits it to the detector, and publishMask projects the landmarks onto
 * the overlay and posts the result to the main thread. Two counters guard against stale work:
 * generation identifies the running session and streamToken identifies the current detector
 * creation request, and callbacks carrying an older value are dropped. warmUp can create the
 * detector before setRunning(true) starts a session, which ends through setRunning(false),
 * failSession or close.
 */
package app.tasks

import ai.ellalin.lumaq.CameraCaptureActivity
import ai.ellalin.lumaq.diagnostics.ImageImportTask
import ai.ellalin.lumaq.ui.widgets.RetroSparkleOverlayView
import android.graphics.Bitmap
import app.album.CameraUtils
import app.camera.CameraController
import app.camera.FrameLease
import app.camera.FramePool
import app.camera.ValueHelpers
import app.camera3.CameraActionRunnable
import app.camera4.ReleaseTask
import app.gesture.model.FrameGeometry
import app.gesture.model.FrameOrientation
import app.gesture.model.Success
import app.gesture.model.VisionException
import app.gesture.model.VisionFrame
import app.gesture.model.VisionSize
import app.camera6.OutputRatio
import app.postcard.CollageUtils
import app.postcard.RetroSparkleFaceMask
import app.postcard.SparklePoint
import app.util.ThreadPools
import app.vision.StarCollageVision
import diagnostics.AbTestEvent
import diagnostics.TraceAttributes
import diagnostics.TraceSpan
import diagnostics.Tracer
import pelnerex.gallery.FormatUtil
import telemetry.SpecBuilder
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlin.math.roundToInt

class PreviewPipeline(
    context: CameraCaptureActivity,
    @JvmField
    val cameraManager: CameraController,
    @JvmField
    val overlayView: RetroSparkleOverlayView
) : AutoCloseable {
    val appContext = context.applicationContext
    @JvmField
    val frameQueue = FramePool()
    @JvmField
    val stopRequested = AtomicBoolean(false)

    /**
     * Bumped by every session start and every teardown, so a frame, mask or failure report from an
     * earlier session no longer matches and is ignored.
     */
    @JvmField
    @Volatile var generation = 0L

    /**
     * Taken from sequenceCounter and bumped whenever a detector is discarded, so a detector that
     * finishes preparing after that is released instead of installed.
     */
    @Volatile var streamToken = 0L

    @JvmField
    @Volatile var landmarker: StarCollageVision? = null

    @Volatile var frameCount = 0L

    @JvmField
    @Volatile var warmingUp = false

    @JvmField
    @Volatile var pendingStart = false

    @JvmField
    @Volatile var running = false

    @JvmField
    @Volatile var finished = false

    val errorReported = AtomicBoolean(false)
    val terminalReported = AtomicBoolean(false)

    val tokenGenerator = AtomicLong(0L)

    val sequenceCounter = AtomicLong(0L)

    var maskSink: OutputRatio? = null

    @Volatile var frontFacing = false

    @Volatile var trace: TraceSpan? = null

    /**
     * Holds the generation for which onReady already ran; Long.MIN_VALUE means it has not run for
     * any session.
     */
    @Volatile var readyToken = Long.MIN_VALUE

    /** The last frame whose detector session was started (TaskRunnable). */
    @Volatile var lastOutputTime = Long.MIN_VALUE

    @Volatile var onReady: CameraActionRunnable? = null

    /**
     * running is cleared before teardown so that callbacks racing with close see a stopped
     * pipeline and bail out.
     */
    override fun close() {
        running = false
        teardown(releaseDetector = true)
        frameQueue.close()
    }

    fun warmUp() {
        // An existing detector or a running session makes warm-up pointless. If creation is
        // already in flight, pendingStart stays true and records the repeated request.
        if (running || landmarker != null) return
        pendingStart = true
        if (warmingUp) return
        pendingStart = false
        val requestedStreamToken = sequenceCounter.incrementAndGet()
        streamToken = requestedStreamToken
        warmingUp = true
        ThreadPools.executeNamed("camera.creative.vision", ScheduledTask(this, requestedStreamToken, 0))
    }

    /**
     * The detector is built and prepared outside the lock, and a failure there gives null. It is
     * installed only if streamToken still equals the token that started this request; teardown and
     * failSession bump that token, so a late result is released here rather than leaked.
     */
    fun createDetector(streamToken: Long): StarCollageVision? {
        val created = runCatching {
            StarCollageVision(appContext).apply {
                prepare()
            }
        }.getOrNull() ?: return null
        val installed = synchronized(this) {
            if (this@PreviewPipeline.streamToken != streamToken) false else {
                landmarker = created
                true
            }
        }
        if (!installed) {
            created.release()
            return null
        }
        frameCount = 0L
        return created
    }

    fun processFrame(generation: Long) {
        val landmarker = landmarker ?: return
        val activeTrace = trace
        // takeReady gives null when no frame is ready for this generation. The lease is closed in
        // finally on both paths because the converted bitmap no longer reads from the lease's
        // planes.
        val frame = frameQueue.takeReady(generation) ?: return
        val visionFrame = try {
            convertFrame(frame, generation)
        } catch (e: Throwable) {
            reportFrameFailure(generation, "frame_conversion_failed")
            return
        } finally {
            frame.close()
        }
        runCatching {
            landmarker.submit(
                visionFrame,
                com.google.android.datatransport.runtime.scheduling.jobscheduling.b_2(this, visionFrame, activeTrace, generation)
            )
        }.getOrElse {
            // The bitmap was not handed to the detector, so it is recycled here.
            visionFrame.bitmap.recycle()
            reportFrameFailure(
                generation = generation,
                // Error code ordinals of the vision failure mapped to frame-failure reasons
                reason = when ((it as? VisionException)?.errorCode?.ordinal) {
                    8 -> "invalid_timestamp"
                    17, 18 -> "invalid_landmark"
                    else -> "submission_failed"
                }
            )
        }
    }

    // Downscales the YUV frame to at most 480 px on the long edge and converts it to ARGB.
    fun convertFrame(frame: FrameLease, generation: Long): VisionFrame {
        // Nearest-neighbour scaling that keeps the aspect ratio and never upscales: a 1920x1080
        // frame gets scale 0.25 and a 480x270 bitmap, and target x = 100 samples source x = 100 *
        // 1920 / 480 = 400. A 320x240 frame keeps scale 1.
        val targetLongEdge = 480
        val scale = minOf(1f, targetLongEdge.toFloat() / max(frame.width, frame.height))
        val targetWidth = max(1, (frame.width * scale).roundToInt())
        val targetHeight = max(1, (frame.height * scale).roundToInt())
        val pixels = IntArray(targetWidth * targetHeight)
        for (y in 0 until targetHeight) {
            val sourceY = y * frame.height / targetHeight
            for (x in 0 until targetWidth) {
                val sourceX = x * frame.width / targetWidth
                val yIndex = sourceY * frame.rowStride + sourceX
                val luma = (frame.planeY.get(yIndex).toInt() and 0xff) - 16
                // Chroma is subsampled 2x2, so source pixel (400, 200) reads chroma sample (200,
                // 100).
                val chromaX = sourceX / 2
                val chromaY = sourceY / 2
                var u: Int
                var v: Int
                // Read-only frames carry chroma as one interleaved plane, two adjacent bytes per
                // sample whose order flips when direct is set. Other frames read separate U and V
                // planes at the same index.
                if (frame.readOnly) {
                    val chromaIndex = FormatUtil.combineCode(chromaY, frame.pixelStride, chromaX, 2)
                    val planeA = requireNotNull(frame.planeA)
                    u = planeA.get(chromaIndex).toInt() and 0xff
                    v = planeA.get(chromaIndex + 1).toInt() and 0xff
                    if (frame.direct) {
                        val tmp = u
                        u = v
                        v = tmp
                    }
                } else {
                    val planeU = requireNotNull(frame.planeU)
                    val chromaIndex = chromaY * frame.pixelStride + chromaX
                    u = planeU.get(chromaIndex).toInt() and 0xff
                    val planeV = requireNotNull(frame.planeV)
                    v = planeV.get(chromaIndex).toInt() and 0xff
                }
                // This is the integer BT.601 YUV-to-RGB form: luma is offset by 16, chroma is
                // centred on 128, and coefficients scaled by 256 are rounded with +128 and then
                // shifted right by 8. Green is 298*Y - 100*U - 208*V. Each channel is clamped to
                // 0..255.
                val uCentered = u - 128
                val vCentered = v - 128
                var r = (ValueHelpers.multiplyAdd(vCentered, 409, 298 * luma, 128) shr 8).coerceIn(0, 255)
                var g = ((298 * luma) - (100 * uCentered) - (208 * vCentered) + 128 shr 8).coerceIn(0, 255)
                var b = (ValueHelpers.multiplyAdd(uCentered, 516, 298 * luma, 128) shr 8).coerceIn(0, 255)
                pixels[y * targetWidth + x] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        val bitmap = Bitmap.createBitmap(pixels, targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
        // Only 90, 180 and 270 map to a rotation; any other value, 0 included, means no rotation.
        val rotation = when (frame.sequence) {
            90 -> FrameOrientation.CW90
            180 -> FrameOrientation.CW180
            270 -> FrameOrientation.CW270
            else -> FrameOrientation.NONE
        }
        // Integer division turns the nanosecond duration into whole milliseconds.
        return VisionFrame(bitmap, frame.durationNs / 1_000_000, rotation, frontFacing, generation, FrameGeometry(bitmap.width, bitmap.height))
    }

    fun reportFrameFailure(generation: Long, reason: String) {
        // A report counts only for the live, unfinished session. The compareAndSet limits it to
        // one frame-failure event per session, because errorReported is cleared again only in
        // setRunning(true).
        if (!running || finished || generation != this.generation) return
        if (!errorReported.compareAndSet(false, true)) return
        Tracer.begin(FRAME_FAILURE_SPEC).fail(reason)
    }

    fun publishMask(frame: VisionFrame, result: Success, trace: TraceSpan?) {
        val mask = result.observation
        // A zero overlay size means the view has no layout yet, so there is nowhere to project
        // onto.
        if (!running || finished || mask.generation != generation) return
        val width = overlayView.width
        val height = overlayView.height
        if (width <= 0 || height <= 0) return
        val visual = VisionSize(width.toFloat(), height.toFloat())
        val faceMasks = ArrayList<RetroSparkleFaceMask>()
        mask.faces.forEach { face ->
            val overlayLandmarks = face.landmarks.map { point ->
                CameraUtils.projectLandmark(point, frame.geometry, frame.rotation, frame.mirrored, visual)
            }
            // buildFaceMask may return null for a face, and such a face is skipped; the check
            // below throws only when every detected face was skipped.
            CollageUtils.buildFaceMask(overlayLandmarks.mapTo(ArrayList()) { point -> SparklePoint(point.x, point.y) })?.let(faceMasks::add)
        }
        if (mask.faces.isNotEmpty() && faceMasks.isEmpty()) {
            throw IllegalStateException("Face landmarks did not produce a preview mask.")
        }
        ThreadPools.postToMain(ImageImportTask(20, this, mask, faceMasks, trace))
    }

    fun notifyReady(generation: Long) {
        // readyToken lets onReady run at most once per generation, however many results arrive.
        if (!running || generation != this.generation || readyToken == generation) return
        readyToken = generation
        onReady?.run()
    }

    fun setRunning(running: Boolean, stopReference: Boolean) {
        if (!running) {
            // When stopping, an already idle pipeline is left alone. stopReference = true ends the
            // session but keeps the detector for a later start.
            if (!this.running && landmarker == null && !warmingUp) return
            this.running = false
            teardown(releaseDetector = !stopReference)
            return
        }
        pendingStart = false
        // A start while running only clears pendingStart, so repeated starts are harmless.
        if (this.running) return
        cameraManager.analysisUnavailable = true
        this.running = true
        finished = false
        errorReported.set(false)
        terminalReported.set(false)
        val activeTrace = Tracer.begin(FACE_AVOIDANCE_SPEC)
        trace = activeTrace
        // A new generation invalidates everything still in flight from the previous session before
        // the overlay and frame queue are reset to it.
        val generation = tokenGenerator.incrementAndGet()
        this.generation = generation
        readyToken = Long.MIN_VALUE
        // While warm-up is in progress its token is reused so that the pending detector still
        // installs; otherwise a fresh token starts a new request.
        val requestedStreamToken = if (warmingUp) streamToken else sequenceCounter.incrementAndGet().also { streamToken = it }
        overlayView.removeCallbacks(overlayView.scheduledUpdate)
        val sparkleState = overlayView.sparkleState
        sparkleState.generation = generation
        sparkleState.maskTimestamp = Long.MIN_VALUE
        sparkleState.frameTimestamp = Long.MIN_VALUE
        sparkleState.revealTimestamp = Long.MIN_VALUE
        sparkleState.fadeTimestamp = Long.MIN_VALUE
        sparkleState.faceMasks = emptyList()
        sparkleState.revealed = false
        overlayView.invalidate()
        ThreadPools.postToMainDelayed(ScheduledTask(this, generation, 1), 5_000L)
        // The queue is reset to the new generation before it is handed to the camera, so no frame
        // from an older session is taken.
        frameQueue.reset(generation)
        cameraManager.deliverCreativeVisionOutput(frameQueue, generation)
        // warmingUp stays true only when no detector exists yet, so a warmUp call during this
        // start returns early.
        warmingUp = landmarker == null
        ThreadPools.executeNamed(
            "camera.creative.vision",
            androidx.media3.common.video.d_2(this, requestedStreamToken, activeTrace, 10)
        )
    }

    fun teardown(releaseDetector: Boolean) {
        // The trace is swapped out under the lock, so only one of teardown and failSession can end
        // or fail it.
        val activeTrace = synchronized(this) {
            val value = trace
            trace = null
            value
        }
        activeTrace?.end()
        finished = false
        if (releaseDetector) {
            pendingStart = false
            // Bumping streamToken makes any createDetector still in flight release its result
            // instead of installing it.
            streamToken = sequenceCounter.incrementAndGet()
        }
        generation = tokenGenerator.incrementAndGet()
        overlayView.removeCallbacks(overlayView.scheduledUpdate)
        val sparkleState = overlayView.sparkleState
        sparkleState.generation = generation
        sparkleState.maskTimestamp = Long.MIN_VALUE
        sparkleState.frameTimestamp = Long.MIN_VALUE
        sparkleState.revealTimestamp = Long.MIN_VALUE
        sparkleState.fadeTimestamp = Long.MIN_VALUE
        sparkleState.faceMasks = emptyList()
        sparkleState.revealed = false
        overlayView.invalidate()
        // Passing null detaches the camera from the frame queue for the new, idle generation.
        cameraManager.deliverCreativeVisionOutput(null, generation)
        stopRequested.set(false)
        frameCount = 0L
        if (releaseDetector) {
            // The detector is cleared under the lock so that a concurrent failSession cannot take
            // the same instance, and it is released on the vision thread.
            val detector = synchronized(this) {
                val value = landmarker
                landmarker = null
                value
            }
            if (detector != null) {
                ThreadPools.executeNamed("camera.creative.vision", ReleaseTask(detector, 3))
            }
        }
    }

    fun failSession(trace: TraceSpan?, reason: String, generation: Long) {
        val detector: StarCollageVision?
        synchronized(this) {
            // The checks and finished = true under one lock make the session fail at most once per
            // generation. Teardown clears finished again.
            if (!running || finished || generation != this.generation) return
            finished = true
            streamToken = sequenceCounter.incrementAndGet()
            frameCount = 0L
            detector = landmarker
            landmarker = null
        }
        // When the caller's trace is still the session trace, this method takes it over and fails
        // it. Otherwise a separate terminal event is logged, at most once per session.
        val ownsTrace = trace != null && synchronized(this) {
            if (this.trace !== trace) false else {
                this.trace = null
                true
            }
        }
        if (ownsTrace) {
            trace?.fail(reason)
        } else if (terminalReported.compareAndSet(false, true)) {
            Tracer.begin(TERMINAL_FAILURE_SPEC).fail(reason)
        }
        ThreadPools.postToMain(DeferredTask(this, 0))
        if (detector != null) {
            ThreadPools.executeNamed("camera.creative.vision", ReleaseTask(detector, 2))
        }
    }

    companion object {
        /**
         * Begun as the session trace in setRunning(true); teardown ends it and failSession may
         * fail it.
         */
        val FACE_AVOIDANCE_SPEC = AbTestEvent(
            SpecBuilder("camera.creative.preview", "face_avoidance").apply {
                putAttribute("face_result", TraceAttributes.allowedValues(setOf("empty", "masked")))
                addErrorCode("prepare_failed")
                addErrorCode("lifecycle_failed")
                addErrorCode("frame_delivery_unavailable")
            }
        )

        /**
         * Used only by reportFrameFailure; its error codes are the reasons that function and
         * processFrame pass in.
         */
        val FRAME_FAILURE_SPEC = AbTestEvent(
            SpecBuilder("camera.creative.preview", "frame_failure").apply {
                addErrorCode("frame_conversion_failed")
                addErrorCode("submission_failed")
                addErrorCode("inference_failed")
                addErrorCode("mask_publish_failed")
                addErrorCode("invalid_landmark")
                addErrorCode("invalid_timestamp")
            }
        )

        /**
         * Used by failSession when the caller's trace is no longer the session trace; it has the
         * same error codes as the session spec.
         */
        val TERMINAL_FAILURE_SPEC = AbTestEvent(
            SpecBuilder("camera.creative.preview", "terminal_failure").apply {
                addErrorCode("prepare_failed")
                addErrorCode("lifecycle_failed")
                addErrorCode("frame_delivery_unavailable")
            }
        )
    }
}
