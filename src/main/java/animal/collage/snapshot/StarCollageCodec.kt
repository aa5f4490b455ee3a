/*
 * Converts StarCollageSnapshot to and from JSON for the STAR_COLLAGE effect at version 1. toJson
 * checks the versions, the fixed layout and the colour bytes. It allows at most four finger groups
 * of at most 64 normalized points each, and at most four avoidance regions with radii in (0, 1].
 * It then writes nested objects and arrays. fromJson reads the same shape, applies the same limits
 * field by field and also requires colorSpace sRGB. Each failure throws
 * SnapshotValidationException with a code and a data.-prefixed path, so the first bad field ends
 * the call.
 */
package animal.collage.snapshot

import json.requireArray
import json.requireDouble
import json.requireInt
import json.requireObject
import json.requireObjectAt
import json.requireString
import org.json.JSONArray
import org.json.JSONObject

object StarCollageCodec : CreativeSerializer {
    /**
     * Returned as the payload id and compared against strategyVersion in both directions.
     */
    val type: CreativeEffectId = CreativeEffectId.STAR_COLLAGE
    val version: Int = 1

    override fun getPayload(): CreativeEffectId = type
    override fun getTag(): Int = version

    // Reads a theme color component, which must fit in a single byte.
    private fun JSONObject.requireInt(field: String): Int {
        // The three-argument call resolves to the imported json.requireInt, not back to this
        // one-argument overload. Only bytes 0..255 pass, so 255 is kept and 256 or -1 throws
        // number_range.
        val value = requireInt(field, "data.theme.$field", "integer_type")
        if (value < 0 || value >= 256) {
            throw SnapshotValidationException("number_range", "data.theme.$field")
        }
        return value
    }

    /**
     * No separate finiteness check is needed here, because NaN and the infinities fail the range
     * test and throw number_range.
     */
    private fun JSONObject.requirePoint(field: String): CreativeNormalizedPoint =
        CreativeNormalizedPoint(requireDouble("x", "$field.x"), requireDouble("y", "$field.y")).also {
            if (it.x !in 0.0..1.0 || it.y !in 0.0..1.0) throw SnapshotValidationException("number_range", field)
        }

    /**
     * Used on the serialize side. It checks finiteness first so that NaN is reported as
     * number_finite, then it checks that both coordinates lie in 0..1.
     */
    private fun CreativeNormalizedPoint.requireValid(path: String) {
        if (!x.isFinite()) throw SnapshotValidationException("number_finite", "$path.x")
        if (!y.isFinite()) throw SnapshotValidationException("number_finite", "$path.y")
        if (x !in 0.0..1.0 || y !in 0.0..1.0) throw SnapshotValidationException("number_range", path)
    }

    /**
     * Every rule is checked before the JSON is built, and the limits mirror those in fromJson, so
     * output from this method meets the limits fromJson enforces.
     */
    override fun toJson(snapshot: CreativeEntry): JSONObject {
        snapshot as StarCollageSnapshot

        val latestVersion = snapshot.strategyVersion
        val catalogVersion = snapshot.assetCatalogVersion
        val layoutID = snapshot.layoutId
        val theme = snapshot.theme
        val red = theme.red
        val green = theme.green
        val blue = theme.blue
        val alpha = theme.alpha
        val fingerGroups = snapshot.fingerGroups
        val avoidanceRegions = snapshot.avoidanceRegions
        if (latestVersion != version) {
            throw SnapshotValidationException("unsupported_strategy", "data.strategyVersion")
        }
        if (catalogVersion != 1) {
            throw SnapshotValidationException("asset_catalog_unsupported", "data.assetCatalogVersion")
        }
        if (layoutID != "star_collage_overlay_v1") {
            throw SnapshotValidationException("layout_unsupported", "data.layoutID")
        }
        // The error path names only data.theme, not the bad component.
        listOf(red, green, blue, alpha).forEach { component ->
            if (component !in 0..255) {
                throw SnapshotValidationException("number_range", "data.theme")
            }
        }
        if (fingerGroups.size > 4) {
            throw SnapshotValidationException("collection_range", "data.fingerGroups")
        }
        // Group and point indices go into the error path, for example
        // data.fingerGroups[1].points[7].
        fingerGroups.forEachIndexed { groupIndex, group ->
            if (group.points.size > 64) {
                throw SnapshotValidationException("collection_range", "data.fingerGroups[$groupIndex].points")
            }
            group.points.forEachIndexed { pointIndex, point ->
                point.requireValid("data.fingerGroups[$groupIndex].points[$pointIndex]")
            }
        }
        if (avoidanceRegions.size > 4) {
            throw SnapshotValidationException("collection_range", "data.avoidanceRegions")
        }
        avoidanceRegions.forEachIndexed { index, region ->
            region.center.requireValid("data.avoidanceRegions[$index].center")
            // These finiteness checks are needed because NaN makes every comparison below false,
            // so NaN would pass the range test.
            if (!region.radiusX.isFinite()) {
                throw SnapshotValidationException("number_finite", "data.avoidanceRegions[$index].radiusX")
            }
            if (!region.radiusY.isFinite()) {
                throw SnapshotValidationException("number_finite", "data.avoidanceRegions[$index].radiusY")
            }
            // Radii must lie in (0, 1]: 1.0 is accepted, while 0.0 and 1.5 throw.
            if (region.radiusX <= 0.0 ||
                region.radiusX > 1.0 ||
                region.radiusY <= 0.0 ||
                region.radiusY > 1.0
            ) {
                throw SnapshotValidationException("number_range", "data.avoidanceRegions[$index]")
            }
        }

        return JSONObject()
            .put("strategyVersion", latestVersion)
            .put("assetCatalogVersion", catalogVersion)
            .put("layoutID", layoutID)
            .put(
                "theme",
                JSONObject()
                    .put("colorSpace", "sRGB")
                    .put("red", red)
                    .put("green", green)
                    .put("blue", blue)
                    .put("alpha", alpha),
            )
            .put(
                "fingerGroups",
                JSONArray().apply {
                    // Groups and points are written in list order, and fromJson rebuilds them by
                    // index in the same order.
                    fingerGroups.forEach { group ->
                        put(
                            JSONObject().put(
                                "points",
                                JSONArray().apply {
                                    group.points.forEach { point ->
                                        put(JSONObject().put("x", point.x).put("y", point.y))
                                    }
                                },
                            ),
                        )
                    }
                },
            )
            .put(
                "avoidanceRegions",
                JSONArray().apply {
                    avoidanceRegions.forEach { region ->
                        put(
                            JSONObject()
                                .put(
                                    "center",
                                    JSONObject().put("x", region.center.x).put("y", region.center.y),
                                ).put("radiusX", region.radiusX)
                                .put("radiusY", region.radiusY),
                        )
                    }
                },
            )
            .put("captureOrientation", snapshot.captureOrientation.rawValue)
    }

    override fun fromJson(payload: JSONObject): CreativeEntry {
        // The strategy version is checked before anything else, so a payload at any other version
        // fails with unsupported_strategy even if the rest is malformed. A wrong type is reported
        // as strategy_type.
        val latestVersion = payload.requireInt("strategyVersion", "data.strategyVersion", "strategy_type")
        if (latestVersion != version) {
            throw SnapshotValidationException("unsupported_strategy", "data.strategyVersion")
        }
        val catalogVersion = payload.requireInt("assetCatalogVersion", "data.assetCatalogVersion", "integer_type")
        if (catalogVersion != 1) {
            throw SnapshotValidationException("asset_catalog_unsupported", "data.assetCatalogVersion")
        }
        val layoutID = payload.requireString("layoutID", "data.layoutID")
        if (layoutID != "star_collage_overlay_v1") {
            throw SnapshotValidationException("layout_unsupported", "data.layoutID")
        }

        val themeObject = payload.requireObject("theme", "data.theme")
        val colorSpace = themeObject.requireString("colorSpace", "data.theme.colorSpace")
        if (colorSpace != "sRGB") {
            throw SnapshotValidationException("color_space", "data.theme.colorSpace")
        }
        // These calls use the private one-argument overload, which adds the 0..255 byte check.
        val red = themeObject.requireInt("red")
        val green = themeObject.requireInt("green")
        val blue = themeObject.requireInt("blue")
        val alpha = themeObject.requireInt("alpha")
        val theme = CreativeSrgbColor(red, green, blue, alpha)

        val fingerGroupsArray = payload.requireArray("fingerGroups", "data.fingerGroups")
        // Array lengths are checked before any element is parsed, so five groups fail on
        // data.fingerGroups without inspecting their points.
        if (fingerGroupsArray.length() > 4) {
            throw SnapshotValidationException("collection_range", "data.fingerGroups")
        }
        val fingerGroups =
            buildList(fingerGroupsArray.length()) {
                for (index in 0 until fingerGroupsArray.length()) {
                    val path = "data.fingerGroups[$index]"
                    val group = fingerGroupsArray.requireObjectAt(index, path)
                    val pointsArray = group.requireArray("points", "$path.points")
                    if (pointsArray.length() > 64) {
                        throw SnapshotValidationException("collection_range", "$path.points")
                    }
                    add(
                        StarCollageFingerGroup(
                            buildList(pointsArray.length()) {
                                for (pointIndex in 0 until pointsArray.length()) {
                                    // Each element must be an object, and then requirePoint checks
                                    // that x and y lie in 0..1.
                                    add(
                                        pointsArray
                                            .requireObjectAt(pointIndex, "$path.points[$pointIndex]")
                                            .requirePoint("$path.points[$pointIndex]"),
                                    )
                                }
                            },
                        ),
                    )
                }
            }

        val avoidanceArray = payload.requireArray("avoidanceRegions", "data.avoidanceRegions")
        if (avoidanceArray.length() > 4) {
            throw SnapshotValidationException("collection_range", "data.avoidanceRegions")
        }
        val avoidanceRegions =
            buildList(avoidanceArray.length()) {
                for (index in 0 until avoidanceArray.length()) {
                    val path = "data.avoidanceRegions[$index]"
                    val region = avoidanceArray.requireObjectAt(index, path)
                    val radiusX = region.requireDouble("radiusX", "$path.radiusX")
                    val radiusY = region.requireDouble("radiusY", "$path.radiusY")
                    // The radii are range-checked before the center is read, so a bad radius is
                    // reported ahead of a bad center.
                    if (radiusX <= 0.0 || radiusX > 1.0 || radiusY <= 0.0 || radiusY > 1.0) {
                        throw SnapshotValidationException("number_range", path)
                    }
                    add(
                        StarCollageAvoidanceRegion(
                            center = region.requireObject("center", "$path.center").requirePoint("$path.center"),
                            radiusX = radiusX,
                            radiusY = radiusY,
                        ),
                    )
                }
            }

        val rawOrientation = payload.requireString("captureOrientation", "data.captureOrientation")
        val captureOrientation =
            CaptureOrientation.fromRawValue(rawOrientation)
        // Every field has passed its check by this point, so the snapshot is built directly.
        return StarCollageSnapshot(
            strategyVersion = latestVersion,
            assetCatalogVersion = catalogVersion,
            layoutId = layoutID,
            theme = theme,
            fingerGroups = fingerGroups,
            avoidanceRegions = avoidanceRegions,
            captureOrientation = captureOrientation,
        )
    }
}
