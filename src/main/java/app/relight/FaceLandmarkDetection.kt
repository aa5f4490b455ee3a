/*
 * Runs one face-landmark detection on a bitmap as a callable that returns a FaceLandmarkerAttempt
 * instead of throwing. It takes a runtime from LocalFaceParseAnalyzer, wraps the bitmap as a
 * MediaPipe image, runs detection, and converts the result into faces scaled to the bitmap's width
 * and height. Each phase is timed with the monotonic elapsed-realtime clock. The timings and
 * counts are packed into stats. Any Exception becomes an attempt with no result, carrying a
 * message and the exception. The runtime is handed back to the analyzer in the finally block.
 */
package app.relight

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.Delegate

class FaceLandmarkDetection(
    private val startMs: Long,
    private val context: Context,
    private val image: Bitmap,
    private val delegate: Delegate,
    private val modelPath: String,
    private val requestId: String?,
) : () -> FaceLandmarkerAttempt {
    override fun invoke(): FaceLandmarkerAttempt {
        // Declared outside the try so the finally block can release it; it stays null if
        // acquireLandmarker itself throws, and null is what gets passed to closeLandmarker then.
        var acquired: AcquiredFaceLandmarkerRuntime? = null
        try {
            acquired = LocalFaceParseAnalyzer.acquireLandmarker(
                context.applicationContext,
                delegate,
                modelPath,
            )
            val runtime = acquired.runtime
            val imagePrepareStarted = SystemClock.elapsedRealtime()
            val mpImage = BitmapImageBuilder(image).build()
            // Phases are timed as differences of elapsedRealtime in whole milliseconds, so a phase
            // shorter than one millisecond reports 0.
            val imagePrepareMs = SystemClock.elapsedRealtime() - imagePrepareStarted
            val inferenceStarted = SystemClock.elapsedRealtime()
            val landmarkerResult = runtime.faceLandmarker.detect(mpImage)
            val inferenceMs = SystemClock.elapsedRealtime() - inferenceStarted
            val postprocessStarted = SystemClock.elapsedRealtime()
            val faces = LocalFaceParseAnalyzer.facesFromLandmarkerResult(
                result = landmarkerResult,
                width = image.width,
                height = image.height,
            )
            val postprocessMs = SystemClock.elapsedRealtime() - postprocessStarted
            // Only the first face's landmark count is reported; when no face is found, firstOrNull
            // gives null and the count is 0.
            val firstFaceLandmarks = landmarkerResult.faceLandmarks().firstOrNull()?.size ?: 0
            // The total is measured from the caller's startMs, not from the start of invoke, so it
            // also covers any time between startMs and this call, plus acquisition.
            val stats = FaceLandmarkerStats(
                delegateName = modelPath,
                inputWidth = image.width,
                inputHeight = image.height,
                initElapsedMs = acquired.initElapsedMs,
                imagePrepareElapsedMs = imagePrepareMs,
                inferenceElapsedMs = inferenceMs,
                postprocessElapsedMs = postprocessMs,
                totalElapsedMs = SystemClock.elapsedRealtime() - startMs,
                faceCount = faces.size,
                landmarkCountPerFace = firstFaceLandmarks,
                prewarmed = acquired.prewarmed,
                cachedInitElapsedMs = acquired.cachedInitElapsedMs,
                gpuError = requestId,
                error = null,
            )
            // On success the attempt holds the result, with fallback, error and exception all
            // null.
            return FaceLandmarkerAttempt(
                result = FaceDetectionResult(
                    faces = faces,
                    stats = stats,
                    fallback = null,
                ),
                error = null,
                exception = null,
            )
        } catch (error: Exception) {
            // Only Exception is caught, so Errors still propagate after the finally block runs; a
            // message-less exception such as a bare NullPointerException yields
            // "NullPointerException" as the error text.
            return FaceLandmarkerAttempt(null, error.message ?: error.javaClass.simpleName, error)
        } finally {
            // The runtime is released on every path, also when acquiring or detection failed.
            LocalFaceParseAnalyzer.closeLandmarker(acquired?.runtime, "inference_done")
        }
    }
}
