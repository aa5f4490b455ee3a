/*
 * Records the delegate, input size, face counts and timing figures of a face-landmarker run, and
 * turns them into one flat JSON object. When callers omit them, the requested delegate, model
 * asset path and face limit default to GPU, the bundled face_landmarker.task path and four faces.
 */
package app.relight

import org.json.JSONObject

data class FaceLandmarkerStats(
    val delegateName: String,
    val inputWidth: Int,
    val inputHeight: Int,
    val initElapsedMs: Long,
    val imagePrepareElapsedMs: Long,
    val inferenceElapsedMs: Long,
    val postprocessElapsedMs: Long,
    val totalElapsedMs: Long,
    val faceCount: Int,
    val landmarkCountPerFace: Int,
    val prewarmed: Boolean,
    val cachedInitElapsedMs: Long?,
    val gpuError: String?,
    val error: String?,
    val requestedDelegateName: String = "GPU",
    val modelAssetPath: String = "models/face_landmarker/face_landmarker.task",
    val maxFaces: Int = 4,
) {
    fun toJson(): JSONObject {
        // Nullable fields go in as JSONObject.NULL, so their keys stay present with a JSON null;
        // putting a Kotlin null would remove the key instead. The engine and landmark_schema
        // values are fixed strings.
        return JSONObject()
            .put("engine", "mediapipe_face_landmarker")
            .put("model", modelAssetPath)
            .put("requested_delegate", requestedDelegateName)
            .put("delegate", delegateName)
            .put("max_faces", maxFaces)
            .put("input_width", inputWidth)
            .put("input_height", inputHeight)
            .put("face_count", faceCount)
            .put("landmark_schema", "mediapipe_face_landmarker_478")
            .put("landmark_count_per_face", landmarkCountPerFace)
            .put("prewarmed", prewarmed)
            .put("init_ms", initElapsedMs)
            .put("cached_init_ms", cachedInitElapsedMs ?: JSONObject.NULL)
            .put("image_prepare_ms", imagePrepareElapsedMs)
            .put("inference_ms", inferenceElapsedMs)
            .put("postprocess_ms", postprocessElapsedMs)
            .put("total_ms", totalElapsedMs)
            .put("gpu_error", gpuError ?: JSONObject.NULL)
            .put("error", error ?: JSONObject.NULL)
    }
}
