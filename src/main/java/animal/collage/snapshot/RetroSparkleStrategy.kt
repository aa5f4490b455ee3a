/*
 * Converts RetroSparkleSnapshotV1 to and from JSON for the RETRO_SPARKLE effect at strategy
 * version 1. toJson first checks the versions, runs validateSparkleState and compares the
 * top-level fields with sparkleState, and only then builds nested JSONObjects. fromJson reads each
 * field through the require* helpers and checks star bounds, duplicate ids and lit ids as it reads
 * them. It then builds a RetroSparkleState and repeats the same validation and consistency check.
 * Every rejection is a SnapshotValidationException carrying a code and a dotted path, and the
 * object holds only constant sets.
 */
package animal.collage.snapshot

import json.requireArray
import json.requireBoolean
import json.requireDouble
import json.requireInt
import json.requireObject
import json.requireObjectAt
import json.requireString
import org.json.JSONArray
import org.json.JSONObject

internal object RetroSparkleStrategy : CreativeSerializer {
    val kind: CreativeEffectId = CreativeEffectId.RETRO_SPARKLE
    /**
     * Only this strategyVersion is accepted, both when writing and when reading.
     */
    val supportedVersion: Int = 1

    override fun getPayload(): CreativeEffectId = kind
    override fun getTag(): Int = supportedVersion

    /**
     * outputRatio must match one of these strings exactly, so "4:3" passes but "3:4" is rejected
     * with snapshot_value.
     */
    private val aspectRatios = setOf("2:3", "4:3", "1:1", "16:9")
    /**
     * Only these degree values are allowed, so 270 is rejected even though it points the same way
     * as -90.
     */
    private val rotations = setOf(0, 90, 180, -90)

    override fun toJson(snapshot: CreativeEntry): JSONObject {
        // Any other CreativeEntry makes this cast throw ClassCastException rather than a
        // SnapshotValidationException.
        snapshot as RetroSparkleSnapshotV1
        if (snapshot.strategyVersion != supportedVersion) throw SnapshotValidationException("unsupported_strategy", "data.strategyVersion")
        // The catalog version is pinned to 1 separately from supportedVersion.
        if (snapshot.assetCatalogVersion != 1) throw SnapshotValidationException("asset_catalog_unsupported", "data.assetCatalogVersion")
        // Validation runs before the consistency check, so a malformed state reports its own code
        // instead of inconsistent_snapshot.
        validateSparkleState(snapshot.sparkleState)
        val s = snapshot.sparkleState
        // 一级属性必须与 sparkleState 同源一致。
        val topLevelMatches = snapshot.templateId == s.templateVersion &&
            snapshot.freezeFrameId == s.freezeFrameId &&
            snapshot.isOutputMirrored == s.isOutputMirrored &&
            snapshot.captureOrientation.degrees == s.captureRotationDegrees
        // validateSparkleState has already pinned templateVersion, so only a templateId of
        // "retro_sparkle_random_quadrants_v2" can get past this point.
        if (!topLevelMatches) throw SnapshotValidationException("inconsistent_snapshot", "data.sparkleState")
        // Keys inside sparkleState ("freezeFrameId", "isMirrored") differ from the top-level keys
        // ("freezeFrameID", "outputMirrored"), and fromJson reads exactly these names, so a rename
        // must be made in both methods.
        val sparkle = JSONObject()
            .put("gameplay", s.gameplay)
            .put("schemaVersion", s.schemaVersion)
            .put("freezeFrameId", s.freezeFrameId)
            .put("modelVersion", s.modelVersion)
            .put("thresholdVersion", s.thresholdVersion)
            .put("templateVersion", s.templateVersion)
            .put("coordinateSpecVersion", s.coordinateSpecVersion)
            .put("outputRatio", s.outputRatio)
            .put("cameraPosition", s.cameraPosition.raw)
            .put("previewMirrored", s.isPreviewMirrored)
            .put("isMirrored", s.isOutputMirrored)
            .put("captureRotationDegrees", s.captureRotationDegrees)
            .put("previewWidth", s.previewWidth)
            .put("previewHeight", s.previewHeight)
        val stars = JSONArray()
        // Stars are written in list order, which fromJson keeps when it reads them back.
        s.starInstances.forEach { star ->
            stars.put(JSONObject()
                .put("id", star.id).put("region", star.region).put("material", star.material)
                .put("centerX", star.centerX).put("centerY", star.centerY)
                .put("sizePoints", star.sizePoints).put("opacity", star.opacity)
                .put("rotationDegrees", star.rotationDegrees))
        }
        sparkle.put("starInstances", stars)
        sparkle.put("litStarIds", JSONArray(s.litStarIds))
        // A null modelFrameId is left out entirely, and fromJson reads a missing key or a JSON
        // null as null.
        s.modelFrameId?.let { sparkle.put("modelFrameId", it) }
        return JSONObject()
            .put("strategyVersion", snapshot.strategyVersion)
            .put("assetCatalogVersion", snapshot.assetCatalogVersion)
            .put("templateID", snapshot.templateId)
            .put("freezeFrameID", snapshot.freezeFrameId)
            .put("outputMirrored", snapshot.isOutputMirrored)
            .put("captureOrientation", snapshot.captureOrientation.rawValue)
            .put("sparkleState", sparkle)
    }

    override fun fromJson(payload: JSONObject): RetroSparkleSnapshotV1 {
        val version = payload.requireInt("strategyVersion", "data.strategyVersion", "strategy_type")
        // The versions are checked before any other field, so an unsupported payload fails without
        // the rest of the payload being read.
        if (version != supportedVersion) throw SnapshotValidationException("unsupported_strategy", "data.strategyVersion")
        val catalogVersion = payload.requireInt("assetCatalogVersion", "data.assetCatalogVersion", "integer_type")
        if (catalogVersion != 1) throw SnapshotValidationException("asset_catalog_unsupported", "data.assetCatalogVersion")
        val templateId = payload.requireString("templateID", "data.templateID")
        val freezeFrameId = payload.requireString("freezeFrameID", "data.freezeFrameID")
        val outputMirrored = payload.requireBoolean("outputMirrored", "data.outputMirrored")
        val captureOrientation = CaptureOrientation.fromRawValue(
            payload.requireString("captureOrientation", "data.captureOrientation")
        )
        val sparkleObject = payload.requireObject("sparkleState", "data.sparkleState")
        val stars = sparkleObject.requireArray("starInstances", "data.sparkleState.starInstances")
        // An oversized array is rejected before any element is parsed, so 257 stars fail here with
        // collection_range.
        if (stars.length() > 256) throw SnapshotValidationException("collection_range", "data.sparkleState.starInstances")
        // The ids collected here are used afterwards to check that each lit id refers to a real
        // star.
        val starIds = mutableSetOf<String>()
        val starValues = (0 until stars.length()).map { index ->
            val path = "data.sparkleState.starInstances[$index]"
            val value = stars.requireObjectAt(index, path)
            val starId = value.requireString("id", "$path.id")
            // add returns false for an id already seen, so a second star with id "a" fails at its
            // own index.
            if (!starIds.add(starId)) throw SnapshotValidationException("duplicate_star_id", "$path.id")
            val region = value.requireInt("region", "$path.region", "integer_type")
            // The bounds are inclusive, so region 3 passes and region 4 fails.
            if (region !in 0..3) throw SnapshotValidationException("number_range", "$path.region")
            val centerX = value.requireDouble("centerX", "$path.centerX")
            val centerY = value.requireDouble("centerY", "$path.centerY")
            // The error path is the star itself rather than the field, so centerX 1.2 at index 3
            // reports "data.sparkleState.starInstances[3]".
            if (centerX !in 0.0..1.0 || centerY !in 0.0..1.0) throw SnapshotValidationException("number_range", "$path")
            val sizePoints = value.requireDouble("sizePoints", "$path.sizePoints")
            // There is no upper bound here, so an infinite size passes this check and is caught
            // later by requireFinite during validateSparkleState.
            if (sizePoints <= 0.0) throw SnapshotValidationException("number_range", "$path.sizePoints")
            val opacity = value.requireDouble("opacity", "$path.opacity")
            if (opacity !in 0.0..1.0) throw SnapshotValidationException("number_range", "$path.opacity")
            RetroSparkleStarInstanceV1(
                starId,
                region,
                value.requireString("material", "$path.material"),
                centerX,
                centerY,
                sizePoints,
                opacity,
                // 缺省或为 null 时旋转角度取 0。
                if (value.has("rotationDegrees") && !value.isNull("rotationDegrees")) {
                    // A present, non-null value must still be a number. Apart from
                    // validateSparkleState's finite check, it has no range.
                    value.requireDouble("rotationDegrees", "$path.rotationDegrees")
                } else {
                    0.0
                },
            )
        }
        // Lit ids are read after all stars so each one can be checked against starIds.
        val literalLitIds = sparkleObject.requireArray("litStarIds", "data.sparkleState.litStarIds")
        val seenLitIds = mutableSetOf<String>()
        val litIds = (0 until literalLitIds.length()).map { index ->
            val path = "data.sparkleState.litStarIds[$index]"
            val value = literalLitIds.opt(index)
            // opt returns the raw element, so a number or JSON null gives string_type instead of
            // being turned into text.
            if (value !is String) throw SnapshotValidationException("string_type", path)
            if (value.isEmpty()) throw SnapshotValidationException("string_empty", path)
            // Duplicates and unknown ids share one code, so ["a","a"] fails at index 1.
            if (!seenLitIds.add(value) || value !in starIds) throw SnapshotValidationException("lit_star_invalid", path)
            value
        }
        // Fields are read in argument order, so the first bad field in this order decides which
        // error is reported.
        val state = RetroSparkleState(
            gameplay = sparkleObject.requireString("gameplay", "data.sparkleState.gameplay"),
            schemaVersion = sparkleObject.requireInt("schemaVersion", "data.sparkleState.schemaVersion", "integer_type"),
            freezeFrameId = sparkleObject.requireString("freezeFrameId", "data.sparkleState.freezeFrameId"),
            modelFrameId = when {
                // modelFrameId is optional. A missing or null value becomes null, a non-empty
                // string is kept, and an empty string or any other type is rejected.
                !sparkleObject.has("modelFrameId") || sparkleObject.isNull("modelFrameId") -> null
                else -> when (val value = sparkleObject.opt("modelFrameId")) {
                    is String -> {
                        if (value.isEmpty()) throw SnapshotValidationException("string_empty", "data.sparkleState.modelFrameId")
                        value
                    }
                    else -> throw SnapshotValidationException("string_type", "data.sparkleState.modelFrameId")
                }
            },
            modelVersion = sparkleObject.requireString("modelVersion", "data.sparkleState.modelVersion"),
            thresholdVersion = sparkleObject.requireString("thresholdVersion", "data.sparkleState.thresholdVersion"),
            templateVersion = sparkleObject.requireString("templateVersion", "data.sparkleState.templateVersion"),
            coordinateSpecVersion = sparkleObject.requireString("coordinateSpecVersion", "data.sparkleState.coordinateSpecVersion"),
            outputRatio = sparkleObject.requireString("outputRatio", "data.sparkleState.outputRatio"),
            cameraPosition = sparkleObject.requireString("cameraPosition", "data.sparkleState.cameraPosition").let { raw ->
                CameraPosition.entries.firstOrNull { it.raw == raw }
            } ?: throw SnapshotValidationException("snapshot_value", "data.sparkleState"),
            isPreviewMirrored = sparkleObject.requireBoolean("previewMirrored", "data.sparkleState.previewMirrored"),
            isOutputMirrored = sparkleObject.requireBoolean("isMirrored", "data.sparkleState.isMirrored"),
            captureRotationDegrees = sparkleObject.requireInt("captureRotationDegrees", "data.sparkleState.captureRotationDegrees", "integer_type"),
            previewWidth = sparkleObject.requireDouble("previewWidth", "data.sparkleState.previewWidth"),
            previewHeight = sparkleObject.requireDouble("previewHeight", "data.sparkleState.previewHeight"),
            starInstances = starValues,
            litStarIds = litIds,
        )
        // This catches what the reads above do not check: the fixed constants, preview sizes, and
        // non-finite numbers such as rotationDegrees.
        validateSparkleState(state)
        // 顶层字段必须与 sparkleState 同源一致。
        val topLevelMatches = templateId == state.templateVersion && freezeFrameId == state.freezeFrameId && outputMirrored == state.isOutputMirrored && captureOrientation.degrees == state.captureRotationDegrees
        // Same rule as in toJson, applied only after the state has been validated.
        if (!topLevelMatches) throw SnapshotValidationException("inconsistent_snapshot", "data.sparkleState")
        return RetroSparkleSnapshotV1(
            version, catalogVersion, templateId, freezeFrameId, outputMirrored,
            captureOrientation, state
        )
    }

    /**
     * Shared by toJson and fromJson. It throws on the first failure, so the order of checks
     * decides which code is reported.
     */
    private fun validateSparkleState(state: RetroSparkleState) {
        // Finiteness is checked before positivity, so an infinite previewWidth reports
        // number_finite rather than snapshot_value.
        requireFinite("data.sparkleState.previewWidth", state.previewWidth)
        requireFinite("data.sparkleState.previewHeight", state.previewHeight)
        // A null modelFrameId is allowed here. templateVersion, gameplay and the other pinned
        // strings need no empty check because they must equal non-empty constants below.
        if (state.freezeFrameId.isEmpty() || state.modelVersion.isEmpty() || state.thresholdVersion.isEmpty() || state.modelFrameId?.isEmpty() == true) {
            throw SnapshotValidationException("string_empty", "data.sparkleState")
        }
        // Each of these values is fixed or limited to a set. For example, schemaVersion 1 or
        // outputRatio "3:2" both give snapshot_value.
        if (state.gameplay != "retroSparkle" || state.schemaVersion != 2 || state.templateVersion != "retro_sparkle_random_quadrants_v2" || state.coordinateSpecVersion != "preview_normalized_top_left_v1" || state.outputRatio !in aspectRatios || state.captureRotationDegrees !in rotations || state.previewWidth <= 0.0 || state.previewHeight <= 0.0) {
            throw SnapshotValidationException("snapshot_value", "data.sparkleState")
        }
        if (state.starInstances.size > 256) throw SnapshotValidationException("collection_range", "data.sparkleState.starInstances")
        val starIds = mutableSetOf<String>()
        state.starInstances.forEachIndexed { index, star ->
            val path = "data.sparkleState.starInstances[$index]"
            // This check belongs to this method alone because toJson never goes through the
            // require* readers.
            if (star.id.isEmpty() || star.material.isEmpty()) throw SnapshotValidationException("string_empty", path)
            if (!starIds.add(star.id)) throw SnapshotValidationException("duplicate_star_id", "$path.id")
            // The finite checks run before the range check below, so an infinite sizePoints
            // reports number_finite with its field path.
            requireFinite("$path.centerX", star.centerX)
            requireFinite("$path.centerY", star.centerY)
            requireFinite("$path.sizePoints", star.sizePoints)
            requireFinite("$path.opacity", star.opacity)
            requireFinite("$path.rotationDegrees", star.rotationDegrees)
            // All range failures share one code and the star's path, whichever field caused them.
            if (star.region !in 0..3 || star.centerX !in 0.0..1.0 || star.centerY !in 0.0..1.0 || star.sizePoints <= 0.0 || star.opacity !in 0.0..1.0) {
                throw SnapshotValidationException("number_range", path)
            }
        }
        val seenLitIds = mutableSetOf<String>()
        // Each lit id must be non-empty, unique and the id of one of the stars, which repeats the
        // read-time check for snapshots built in code.
        state.litStarIds.forEachIndexed { index, id ->
            if (id.isEmpty() || !seenLitIds.add(id) || id !in starIds) {
                throw SnapshotValidationException("lit_star_invalid", "data.sparkleState.litStarIds[$index]")
            }
        }
    }

    /**
     * Throws number_finite for NaN and for both infinities, using the caller's path.
     */
    private fun requireFinite(path: String, value: Double) {
        if (!value.isFinite()) throw SnapshotValidationException("number_finite", path)
    }
}
