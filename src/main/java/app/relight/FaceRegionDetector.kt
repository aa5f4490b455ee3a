/*
 * Runs ML Kit face detection on a bitmap and on centered crops of it, under several detector
 * configurations, and times each run. detectFaces builds three regions (the full frame plus two
 * from makeRegion) and four option scenarios. For each of the twelve pairs it creates a detector,
 * crops the bitmap when needed, waits for the result and records a ScenarioResult with face boxes
 * mapped back to source-bitmap coordinates. Each crop and each detector is released after its run.
 * Because Tasks.await blocks, detectFaces must run off the main thread.
 */
package app.relight

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.SystemClock
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions

internal object FaceRegionDetector {
    /**
     * Turns fractional edges into a pixel Rect, truncating and then clamping left/top to [0,
     * size-1] and right/bottom to [1, size]. For a 1000x1000 bitmap, 0.20, 0.08, 0.80, 0.98 gives
     * (200, 80, 800, 980).
     */
    fun makeRegion(
        name: String,
        bitmap: Bitmap,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
    ): ImageVariant {
        val variantRect = Rect(
            (bitmap.width * left).toInt().coerceIn(0, bitmap.width - 1),
            (bitmap.height * top).toInt().coerceIn(0, bitmap.height - 1),
            (bitmap.width * right).toInt().coerceIn(1, bitmap.width),
            (bitmap.height * bottom).toInt().coerceIn(1, bitmap.height),
        )
        return ImageVariant(name, variantRect)
    }

    /**
     * Results come in variant-major order: all four scenarios for "full", then for each crop. A
     * failed detection is rethrown from Tasks.await after cleanup, so no list is returned.
     */
    fun detectFaces(context: Context, bitmap: Bitmap): List<ScenarioResult> {
        // Fractions are of width and height; center_60w_90h spans 0.20–0.80 horizontally and
        // 0.08–0.98 vertically.
        val variants = listOf(
            ImageVariant("full", Rect(0, 0, bitmap.width, bitmap.height)),
            makeRegion("center_60w_90h", bitmap, 0.20f, 0.08f, 0.80f, 0.98f),
            makeRegion("center_45w_82h", bitmap, 0.32f, 0.12f, 0.77f, 0.94f),
        )
        // Each scenario sets the performance mode, the ML Kit minimum face size (a proportion of
        // image width) and whether landmarks are requested. Classification and contours stay off
        // in all scenarios.
        val scenarios = listOf(
            DetectionScenario("accurate_bbox_min_0.10", FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE, 0.10f, false),
            DetectionScenario("accurate_bbox_min_0.05", FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE, 0.05f, false),
            DetectionScenario("accurate_landmarks_min_0.05", FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE, 0.05f, true),
            DetectionScenario("fast_bbox_min_0.05", FaceDetectorOptions.PERFORMANCE_MODE_FAST, 0.05f, false),
        )
        return buildList {
            variants.forEach { variant ->
                scenarios.forEach { scenario ->
                    val detector = FaceDetection.getClient(FaceDetectorOptions.Builder()
                        .setPerformanceMode(scenario.performanceMode)
                        .setLandmarkMode(
                            if (scenario.landmarks) FaceDetectorOptions.LANDMARK_MODE_ALL
                            else FaceDetectorOptions.LANDMARK_MODE_NONE,
                        )
                        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
                        .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
                        .setMinFaceSize(scenario.minFaceSize)
                        .build())
                    // Timing starts before the crop, so elapsedMs includes Bitmap.createBitmap as
                    // well as detection.
                    val started = SystemClock.elapsedRealtime()
                    val variantRect = variant.rect
                    // The full-frame variant reuses the source bitmap instead of copying it. The
                    // identity check in finally relies on this so that it does not recycle the
                    // caller's bitmap.
                    val variantBitmap = if (
                        variantRect.left == 0 &&
                        variantRect.top == 0 &&
                        variantRect.width() == bitmap.width &&
                        variantRect.height() == bitmap.height
                    ) {
                        bitmap
                    } else {
                        Bitmap.createBitmap(
                            bitmap,
                            variantRect.left,
                            variantRect.top,
                            variantRect.width(),
                            variantRect.height(),
                        )
                    }
                    try {
                        // Rotation 0 treats the bitmap as upright. Tasks.await blocks until ML Kit
                        // finishes and rethrows its failure.
                        val faces = Tasks.await(detector.process(InputImage.fromBitmap(variantBitmap, 0)))
                        val latency = SystemClock.elapsedRealtime() - started
                        // ML Kit returns boxes in crop coordinates. Adding the crop's left/top
                        // offset maps them to the source, so a face at x=10 in a crop starting at
                        // 200 is reported at x=210.
                        add(ScenarioResult(
                            variantName = variant.name,
                            scenarioName = scenario.name,
                            inputWidth = variantBitmap.width,
                            inputHeight = variantBitmap.height,
                            offsetX = variantRect.left,
                            offsetY = variantRect.top,
                            elapsedMs = latency,
                            faces = faces.map { face ->
                                DebugFace(
                                    variantRect.left + face.boundingBox.left,
                                    variantRect.top + face.boundingBox.top,
                                    variantRect.left + face.boundingBox.right,
                                    variantRect.top + face.boundingBox.bottom,
                                    face.headEulerAngleY,
                                    face.headEulerAngleZ,
                                )
                            },
                        ))
                    } finally {
                        // Only crops made here are recycled; the source bitmap belongs to the
                        // caller.
                        if (variantBitmap !== bitmap) variantBitmap.recycle()
                        // Each detector is used once and closed whether detection succeeded or
                        // failed.
                        detector.close()
                    }
                }
            }
        }
    }
}
