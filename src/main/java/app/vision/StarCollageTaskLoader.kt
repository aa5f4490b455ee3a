/*
 * Verifies the bundled vision model assets against a JSON manifest and a SHA256SUMS listing, then
 * builds MediaPipe hand and face landmarkers on the first delegate that initializes. loadTrackers
 * reads the manifest and checks its runtime target, artifact identities and source-model
 * references. It cross-checks those against the checksum file, then streams only the task files
 * that will be loaded through SHA-256 before creating any detector. createHandLandmarker and
 * createFaceLandmarker are the per-delegate factories it calls, both in VIDEO running mode. Every
 * failure surfaces as a VisionException carrying an integrity, resource or initialization code.
 */
package app.vision

import android.content.Context
import app.gesture.model.DelegatePolicy
import app.gesture.model.ErrorCode2
import app.gesture.model.VisionConfig
import app.gesture.model.VisionException
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker
import java.io.IOException
import java.security.MessageDigest
import org.json.JSONException
import org.json.JSONObject

internal class StarCollageTaskLoader(context: Context) {
    /**
     * Keeps the application context rather than the caller's, so asset reads and landmarker
     * creation don't hold on to a shorter-lived context.
     */
    private val appContext = context.applicationContext

    /**
     * Returns a RuntimePair holding only the requested trackers plus the delegate label "gpu" or
     * "cpu". Hand detection comes from the detectsHands argument, while face detection comes from
     * config.
     */
    fun loadTrackers(
        config: VisionConfig,
        detectsHands: Boolean,
    ): RuntimePair {
        val detectsFaces = config.detectsFaces
        // A JSONException raised anywhere inside becomes an integrity failure, and an IOException
        // from opening the manifest becomes resource-unavailable.
        try {
            val manifest =
                appContext.assets
                    .open("models/star_collage_vision/model-manifest.json")
                    .bufferedReader()
                    .use { JSONObject(it.readText()) }
            // optString yields an empty string for a missing key, so an absent field fails this
            // check just like a wrong value, and loading stops before any asset is hashed.
            val target = manifest.optJSONObject("targetRuntime")
            if (target == null ||
                target.optString("platform") != "Android" ||
                target.optString("module") != "image_processing" ||
                target.optString("dependency") != "com.google.mediapipe:tasks-vision" ||
                target.optString("version") != "0.10.35"
            ) {
                throw integrityFailure("Manifest targetRuntime does not describe the Android runtime.")
            }
            val artifacts = manifest.optJSONArray("artifacts") ?: throw integrityFailure("Manifest artifacts are missing.")
            // linkedMapOf keeps the manifest order, which is also the order the task files are
            // later hashed in.
            val artifactIdentities = linkedMapOf<String, ArtifactIdentity>()
            for (index in 0 until artifacts.length()) {
                val artifact = artifacts.optJSONObject(index) ?: throw integrityFailure("Invalid artifact entry.")
                val file = artifact.optString("file")
                // A third file name, or a second hand_landmarker.task entry, is rejected here.
                if (file !in REQUIRED_TASK_FILES || file in artifactIdentities) {
                    throw integrityFailure("Unexpected or duplicate task artifact: $file")
                }
                val digest = artifact.optString("sha256")
                // optLong falls back to -1 when bytes is missing or not numeric, so the <= 0 check
                // rejects that case as well as zero; Regex.matches requires the whole digest to be
                // 64 lowercase hex characters.
                val bytes = artifact.optLong("bytes", -1L)
                if (!SHA256_PATTERN.matches(digest) || bytes <= 0L) {
                    throw integrityFailure("Invalid artifact identity for $file.")
                }
                artifactIdentities[file] = ArtifactIdentity(bytes, file, digest)
            }
            // An empty or one-entry artifacts array gets through the loop but fails here, so both
            // task files are guaranteed to be present afterwards.
            if (artifactIdentities.keys != REQUIRED_TASK_FILES) {
                throw integrityFailure("Task artifact set does not match the runtime contract.")
            }

            val sourceModels =
                manifest.optJSONArray("sourceModels")
                    ?: throw integrityFailure("Manifest sourceModels are missing.")
            // Each listed source is removed from this set, so an unknown name or a repeat fails
            // the remove, and any name left over is missing from the manifest.
            val remainingSources = SOURCE_MODEL_FILES.toMutableSet()
            for (index in 0 until sourceModels.length()) {
                val sourceModel = sourceModels.optJSONObject(index) ?: throw integrityFailure("Invalid source model entry.")
                if (!sourceModel.optBoolean("referenceOnly", false)) {
                    throw integrityFailure("Source model is not marked referenceOnly.")
                }
                val file = sourceModel.optString("file")
                if (!remainingSources.remove(file)) {
                    throw integrityFailure("Unexpected or duplicate source model reference: $file")
                }
            }
            if (remainingSources.isNotEmpty()) {
                throw integrityFailure("Manifest is missing source model references: $remainingSources")
            }

            // Maps each listed file path to its digest.
            val checksums = linkedMapOf<String, String>()
            try {
                appContext.assets
                    .open("models/star_collage_vision/SHA256SUMS")
                    .bufferedReader()
                    .useLines { lines ->
                        lines.forEach { line ->
                            val trimmed = line.trim()
                            if (trimmed.isEmpty()) return@forEach
                            // Splitting at the first whitespace run with limit 2 turns "<digest>
                            // face_landmarker.task" into the digest and the file name, and keeps
                            // any later spaces inside the name.
                            val parts = trimmed.split(Regex("\\s+"), limit = 2)
                            if (parts.size != 2 || !SHA256_PATTERN.matches(parts[0])) {
                                throw integrityFailure("Invalid SHA256SUMS entry.")
                            }
                            // put returns the previous value, so a non-null result means this file
                            // name was already listed.
                            if (checksums.put(parts[1], parts[0]) != null) {
                                throw integrityFailure("Duplicate SHA256SUMS entry: ${parts[1]}")
                            }
                        }
                    }
            } catch (error: IOException) {
                // Only a failure to read the checksum file lands here, and it is reported as
                // resource-unavailable rather than as an integrity failure.
                throw VisionException(
                    ErrorCode2.TASK_RESOURCE_UNAVAILABLE,
                    "StarCollageVision SHA256SUMS is unavailable.",
                    error,
                )
            }
            // Source models only need a nonblank checksum entry; their bytes are never read or
            // compared.
            for (sourceFile in SOURCE_MODEL_FILES) {
                if (checksums[sourceFile].isNullOrBlank()) {
                    throw integrityFailure("SHA256SUMS is missing $sourceFile.")
                }
            }
            for ((file, identity) in artifactIdentities) {
                val assetDigest = checksums[file] ?: throw integrityFailure("SHA256SUMS is missing $file.")
                // The manifest and the checksum file must agree before any task bytes are read.
                if (assetDigest != identity.sha256) throw integrityFailure("Manifest and SHA256SUMS disagree for $file.")
                // Only the tasks that will actually be loaded are hashed.
                if ((file == "face_landmarker.task" && !detectsFaces) || (file == "hand_landmarker.task" && !detectsHands)) {
                    continue
                }
                // identity.filename is the same string as the manifest key file.
                val assetPath = "models/star_collage_vision/${identity.filename}"
                try {
                    val digest = MessageDigest.getInstance("SHA-256")
                    // Counts bytes while hashing, so size and digest are both checked in one 1
                    // MiB-buffered pass.
                    var stagedBytes = 0L
                    appContext.assets.open(assetPath).use { input ->
                        val buffer = ByteArray(1024 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            stagedBytes += read
                            digest.update(buffer, 0, read)
                        }
                    }
                    // %02x formats a negative byte as unsigned, so 0xFF prints "ff" and 32 digest
                    // bytes become 64 lowercase characters, comparable to the manifest form.
                    val stagedDigest = digest.digest().joinToString("") { "%02x".format(it) }
                    if (stagedBytes != identity.bytes || stagedDigest != identity.sha256) {
                        throw VisionException(
                            ErrorCode2.TASK_INTEGRITY_FAILURE,
                            "StarCollageVision task identity mismatch for $file.",
                            null,
                        )
                    }
                } catch (error: IOException) {
                    throw VisionException(
                        ErrorCode2.TASK_RESOURCE_UNAVAILABLE,
                        "StarCollageVision task asset is unavailable: $assetPath",
                        error,
                    )
                }
            }
            // Both paths are built even when only one task is requested; getValue cannot fail,
            // because the key-set check above guarantees both entries exist.
            val handTaskPath = "models/star_collage_vision/${artifactIdentities.getValue("hand_landmarker.task").filename}"
            val faceTaskPath = "models/star_collage_vision/${artifactIdentities.getValue("face_landmarker.task").filename}"
            // DEFAULT tries GPU first and falls back to CPU, while LITE tries CPU only.
            val delegates =
                when (config.delegatePolicy) {
                    DelegatePolicy.DEFAULT -> listOf(Delegate.GPU, Delegate.CPU)
                    DelegatePolicy.LITE -> listOf(Delegate.CPU)
                }
            // Each delegate is tried in order; the first one that initializes all requested tasks wins.
            var lastError: Throwable? = null
            for (delegate in delegates) {
                // These are declared outside the try so the catch can close what was already
                // built. If the hand landmarker succeeds on GPU but the face one throws, the hand
                // one is closed before the CPU attempt.
                var handLandmarker: HandLandmarker? = null
                var faceLandmarker: FaceLandmarker? = null
                try {
                    handLandmarker =
                        if (detectsHands) {
                            createHandLandmarker(config, handTaskPath, delegate)
                        } else {
                            null
                        }
                    faceLandmarker =
                        if (config.detectsFaces) {
                            createFaceLandmarker(config, faceTaskPath, delegate)
                        } else {
                            null
                        }
                    val handTracker = handLandmarker?.let { HandTracker(it, config.maxHands) }
                    val faceTracker = faceLandmarker?.let { FaceLandmarkDetector(it, config.maxFaces) }
                    // The label matches the "gpu"/"cpu" values accepted by the prepare trace
                    // contract.
                    return RuntimePair(handTracker, faceTracker, if (delegate == Delegate.GPU) "gpu" else "cpu")
                } catch (error: Throwable) {
                    // Catching Throwable lets any initialization error fall through to the next
                    // delegate; only the final delegate's error is kept as the cause.
                    lastError = error
                    runCatching { handLandmarker?.close() }
                    runCatching { faceLandmarker?.close() }
                }
            }
            // Reached only after every delegate in the list has failed.
            throw VisionException(
                ErrorCode2.TASK_INITIALIZATION_FAILED,
                "Unable to initialize the requested StarCollageVision tasks with GPU or CPU.",
                lastError,
            )
        } catch (error: JSONException) {
            throw VisionException(
                ErrorCode2.TASK_INTEGRITY_FAILURE,
                "StarCollageVision manifest is invalid JSON.",
                error,
            )
        } catch (error: IOException) {
            throw VisionException(
                ErrorCode2.TASK_RESOURCE_UNAVAILABLE,
                "StarCollageVision manifest is unavailable.",
                error,
            )
        }
    }

    /**
     * VIDEO mode makes the landmarker track across successive timestamped frames. The hand count
     * and three confidence thresholds are taken straight from config.
     */
    fun createHandLandmarker(
        config: VisionConfig,
        assetPath: String,
        delegate: Delegate,
    ): HandLandmarker =
        HandLandmarker.createFromOptions(
            appContext,
            HandLandmarker.HandLandmarkerOptions
                .builder()
                .setBaseOptions(
                    BaseOptions
                        .builder()
                        .setDelegate(delegate)
                        .setModelAssetPath(assetPath)
                        .build(),
                ).setRunningMode(RunningMode.VIDEO)
                .setNumHands(config.maxHands)
                .setMinHandDetectionConfidence(config.handDetectionConfidence)
                .setMinHandPresenceConfidence(config.handPresenceConfidence)
                .setMinTrackingConfidence(config.handTrackingConfidence)
                .build(),
        )

    /**
     * Builds the face counterpart, with blendshapes and transformation matrices disabled so
     * results carry landmarks only.
     */
    fun createFaceLandmarker(
        config: VisionConfig,
        assetPath: String,
        delegate: Delegate,
    ): FaceLandmarker {
        return FaceLandmarker.createFromOptions(
            appContext,
            FaceLandmarker
                .FaceLandmarkerOptions
                .builder()
                .setBaseOptions(
                    BaseOptions
                        .builder()
                        .setDelegate(delegate)
                        .setModelAssetPath(assetPath)
                        .build(),
                ).setRunningMode(RunningMode.VIDEO)
                .setNumFaces(config.maxFaces)
                .setMinFaceDetectionConfidence(config.faceDetectionConfidence)
                .setMinFacePresenceConfidence(config.facePresenceConfidence)
                .setMinTrackingConfidence(config.faceTrackingConfidence)
                .setOutputFaceBlendshapes(false)
                .setOutputFacialTransformationMatrixes(false)
                .build(),
        )
    }

    /**
     * Holds one task file's expected byte size and lowercase hex SHA-256, as read from the
     * manifest.
     */
    private data class ArtifactIdentity(
        val bytes: Long,
        val filename: String,
        val sha256: String,
    )

    private companion object {
        /**
         * Set equality against the parsed keys ignores the order of artifacts.
         */
        val REQUIRED_TASK_FILES = setOf("hand_landmarker.task", "face_landmarker.task")
        val SOURCE_MODEL_FILES =
            setOf(
                "SOURCE/models/palm_detection_full.tflite",
                "SOURCE/models/hand_landmark_full.tflite",
                "SOURCE/models/face_detection_short_range.tflite",
                "SOURCE/models/face_landmark.tflite",
            )
        /**
         * Uppercase hex digests do not match, whether they appear in the manifest or in
         * SHA256SUMS.
         */
        val SHA256_PATTERN = Regex("[0-9a-f]{64}")

        /**
         * Builds the exception without throwing it, so each check writes throw
         * integrityFailure(...) at its own site.
         */
        private fun integrityFailure(detail: String) =
            VisionException(ErrorCode2.TASK_INTEGRITY_FAILURE, detail, null)
    }
}
