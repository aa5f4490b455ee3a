/*
 * Bundles detected faces, landmarker stats and a nullable fallback JSON object.
 */
package app.relight

import org.json.JSONObject

data class FaceDetectionResult(
    val faces: List<DetectedFace>,
    val stats: FaceLandmarkerStats,
    val fallback: JSONObject?,
)
