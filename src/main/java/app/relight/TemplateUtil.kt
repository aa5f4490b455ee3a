/*
 * Validates auto-lighting templates computed by the web side, merges them against a bundled asset
 * template, and atomically caches the result as auto_relight_template.json in the photo directory,
 * or deletes that cache on request. persistTemplate loads the bundled template
 * (loadBundledTemplate, normalizeTemplate, resolveParams) and rebuilds every field through
 * mergeValue and mergeParams, so the bundled template decides which keys and types survive and the
 * computed template supplies the values. It then checks id references in the merged params and
 * writes through a temp file and an atomic move. The cancellation signal is checked before
 * validation and again just before the file is written or deleted. Bad input surfaces as
 * IllegalArgumentException, and broken bundled data or I/O failures surface as
 * IllegalStateException or IOException.
 */
package app.relight

import ai.ellalin.lumaq.relight.RelightCancellationSignal
import android.content.Context
import android.os.SystemClock
import app.util.Logger
import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONArray
import org.json.JSONObject

/**
 * A stateless object. All of its key sets are fixed at load time and are only read afterwards.
 */
object TemplateUtil {
    /**
     * These are the autoPlacement keys kept for a light whose bundled role is keyLight. Each key
     * must be present in the computed metadata, and linkedSetOf keeps this order in the output.
     */
    val keyLightKeys = linkedSetOf(
        "yawDeg",
        "distanceMeters",
        "pitchApplied",
        "fallbackLightParamsUsed",
    )
    /**
     * This set is used for a fillLight only when the computed placementMode is "face_axis" and
     * fallbackUsed is false.
     */
    val faceAxisFillKeys = linkedSetOf(
        "placementMode",
        "fallbackUsed",
        "keyYawDeg",
        "yawDeg",
        "preferredYawDeg",
        "distanceMeters",
        "widthMeters",
        "heightMeters",
        "sceneType",
        "worldUnitsPerMeter",
        "angleFromKeyDeg",
        "angleFromFaceAxisDeg",
        "targetAngleFromKeyDeg",
        "targetAngleFromFaceAxisDeg",
        "fillAngleSource",
        "faceQuadrantContrastLevel",
        "faceQuadrantGapStops",
        "faceQuadrantAvailable",
        "keyAngleApproxUsed",
        "keyAngleErrorDeg",
        "keyAngleExactCandidateUsed",
        "frontBoundaryClampUsed",
        "areaPanelYAxis",
        "groupLocalYAxis",
        "faceAxisSource",
        "faceAxisConfidence",
        "fallbackLightParamsUsed",
        "preferredSideSign",
        "sideSelectionSource",
        "brighterSide",
        "brighterSideUsed",
    )
    /**
     * This set is used for any other fillLight placement. When fallbackUsed is true, fallbackKeys
     * are appended to it, and Set.plus keeps the order.
     */
    val fillLightKeys = linkedSetOf(
        "keyYawDeg",
        "yawDeg",
        "distanceMeters",
        "widthMeters",
        "heightMeters",
        "sceneType",
        "worldUnitsPerMeter",
        "angleFromKeyDeg",
        "targetAngleFromKeyDeg",
        "fillAngleSource",
        "faceQuadrantContrastLevel",
        "faceQuadrantGapStops",
        "faceQuadrantAvailable",
        "validFaceCount",
        "defaultPlacementUsed",
        "fallbackLightParamsUsed",
        "preferredSideSign",
        "sideSelectionSource",
        "brighterSide",
        "brighterSideUsed",
        "directionToPositiveYDeg",
        "placementMode",
        "fallbackUsed",
    )
    val fallbackKeys = linkedSetOf(
        "fallbackPlacementMode",
        "fallbackReason",
    )
    /**
     * These per-light keys are optional. They are copied only when the computed light has them,
     * even if the bundled light does not.
     */
    val mobileLightKeys = linkedSetOf(
        "mobileRole",
        "mobileOrbitArea",
        "mobileLightAngleDeg",
        "mobileLightLongitudeDeg",
        "mobileOrbitFocusY",
        "mobileOrbitRadius",
        "mobileReleaseBasePosition",
        "mobileReleaseBaseIntensity",
    )
    val areaLightNamePattern = Regex("^Area Light\\s*1$")

    /**
     * Works on a deep copy made by a string round trip, so the caller's template is never changed.
     * viewMode goes into params.data if that object exists, and otherwise into params itself,
     * which matches how resolveParams unwraps it.
     */
    fun applyViewMode2d(template: JSONObject): JSONObject {
        val copy = JSONObject(template.toString())
        when (val params = copy.opt("params")) {
            is JSONObject -> {
                val target = params.optJSONObject("data") ?: params
                target.put("viewMode", "2d")
            }
            is String -> {
                // If the params string is not valid JSON, the failure is swallowed and the copy
                // keeps the original string.
                runCatching {
                    val parsed = JSONObject(params)
                    val target = parsed.optJSONObject("data") ?: parsed
                    target.put("viewMode", "2d")
                    // Writes the params back as a string so that params keeps the type it arrived
                    // with.
                    copy.put("params", parsed.toString())
                }
            }
            else -> Unit
        }
        return copy
    }

    /**
     * Rebuilds a deep copy and rejects non-finite numbers and any other non-JSON type. The message
     * names the exact location, for example "params.lights[0].autoPlacement.yawDeg must be
     * finite".
     */
    fun toJsonCompatible(value: Any?, path: String): Any = when (value) {
        is JSONObject -> {
            val result = JSONObject()
            val iterator = value.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                result.put(key, toJsonCompatible(value.opt(key), "$path.$key"))
            }
            result
        }
        is JSONArray -> {
            val result = JSONArray()
            for (index in 0 until value.length()) {
                result.put(toJsonCompatible(value.opt(index), "$path[$index]"))
            }
            result
        }
        is Number -> {
            require(value.toDouble().isFinite()) { "$path must be finite" }
            value
        }
        is Boolean -> value
        is String -> value
        JSONObject.NULL, null -> JSONObject.NULL
        else -> throw IllegalArgumentException("$path is not JSON-compatible")
    }

    /**
     * Accepts three wrappings in priority order: root.template, root.data, and the root itself.
     * The first one whose params resolve wins, and it is returned with viewMode set to 2d. Returns
     * null when none of them resolves.
     */
    fun normalizeTemplate(root: JSONObject): JSONObject? {
        val direct = root.optJSONObject("template")
        if (direct != null && resolveParams(direct) != null) {
            return applyViewMode2d(direct)
        }
        val data = root.optJSONObject("data")
        if (data != null && resolveParams(data) != null) {
            return applyViewMode2d(data)
        }
        if (resolveParams(root) != null) {
            return applyViewMode2d(root)
        }
        return null
    }

    /**
     * A linear scan that returns the first object whose id matches. Entries that are not objects
     * are skipped.
     */
    fun findItemById(id: String, items: JSONArray): JSONObject? {
        for (index in 0 until items.length()) {
            val obj = items.optJSONObject(index) ?: continue
            if (obj.optString("id") == id) {
                return obj
            }
        }
        return null
    }

    /**
     * Validates the payload before touching the file. The order of the checks decides which error
     * message is thrown first.
     */
    fun invalidateCache(
        photoDir: File,
        payload: JSONObject,
        cancellationSignal: RelightCancellationSignal,
    ) {
        cancellationSignal.throwIfCancelled("web_auto_lighting_invalidate_validate")
        require(payload.optString("schema") == "relight-auto-lighting-invalidation@1") {
            "unsupported auto lighting invalidation schema"
        }
        require(payload.optString("kind") == "mobile-template") {
            "auto lighting invalidation requires mobile-template"
        }
        require(payload.optString("sessionId").isNotBlank()) { "auto lighting invalidation session id is required" }
        require(payload.optString("reason").isNotBlank()) { "auto lighting invalidation reason is required" }
        cancellationSignal.throwIfCancelled("web_auto_lighting_invalidate_delete")
        val cacheFile = File(photoDir, "auto_relight_template.json")
        // A missing cache file is not an error. Only a file that exists but cannot be deleted
        // fails.
        if (cacheFile.exists() && !cacheFile.delete()) {
            throw IllegalStateException("failed to invalidate auto lighting cache")
        }
        // Logging is wrapped in runCatching, so a logging failure cannot turn a completed deletion
        // into an error.
        runCatching {
            Logger.info(
                "RelightAutoLighting",
                "invalidated auto relight template only: reason=${payload.optString("reason")}, file=${cacheFile.absolutePath}",
            )
        }
    }

    /**
     * Numbers and numeric strings become doubles, and NaN or infinite results become null. For
     * example, "2.5" gives 2.5, "abc" gives null, and a Boolean gives null.
     */
    fun toFiniteDouble(raw: Any?): Double? {
        val value = when (raw) {
            is Number -> raw.toDouble()
            is String -> raw.toDoubleOrNull()
            else -> null
        }
        return value?.takeIf { it.isFinite() }
    }

    /**
     * Returns null when the key is absent or JSON null, and also when the string is blank after
     * trimming. Any other non-string value throws, with the label in the message.
     */
    fun JSONObject.optTrimmedString(key: String, label: String): String? {
        if (!has(key) || isNull(key)) return null
        val value = opt(key)
        require(value is String) { "$label must be a string or null" }
        return value.trim().takeIf { it.isNotEmpty() }
    }

    /**
     * The order is: cancellation check, schema and size checks, merge against the bundled
     * template, metadata and reference checks, a second cancellation check, then the atomic write.
     * Nothing touches disk until every check has passed.
     */
    fun persistTemplate(
        context: Context,
        photoDir: File,
        payload: JSONObject,
        cancellationSignal: RelightCancellationSignal,
    ): JSONObject {
        cancellationSignal.throwIfCancelled("web_auto_lighting_persist_validate")
        require(payload.optString("schema") == "relight-auto-lighting-persistence@1") {
            "unsupported auto lighting persistence schema"
        }
        require(payload.optString("kind") == "mobile-template") {
            "auto lighting persistence requires mobile-template"
        }
        // optInt yields 0 for a missing or non-numeric value, so a missing version is rejected
        // along with zero and negative values.
        val algorithmVersion = payload.optInt("algorithmVersion").takeIf { it > 0 }
            ?: throw IllegalArgumentException("invalid auto lighting algorithm version")
        val computed = payload.optJSONObject("templateItem")
            ?: throw IllegalArgumentException("missing computed template item")
        // The limit is 524288 bytes (512 KiB) of the whole payload's UTF-8 serialization, not just
        // the template item.
        val payloadBytes = payload.toString().toByteArray(StandardCharsets.UTF_8)
        require(payloadBytes.size <= 524288) {
            "auto lighting persistence payload is too large"
        }
        val bundled = loadBundledTemplate(context)
            ?: throw IllegalStateException("missing bundled auto lighting template")
        // The defaults differ on purpose in effect: if both ids are missing, -1 never equals 9, so
        // the check fails instead of passing.
        require(computed.optInt("id", -1) == bundled.optInt("id", 9)) {
            "computed template id does not match bundled template"
        }
        val computedParams = resolveParams(computed)
            ?: throw IllegalArgumentException("computed template params are missing")
        val bundledParams = resolveParams(bundled)
            ?: throw IllegalStateException("bundled template params are missing")
        // Each field is shape-checked against the bundled template and takes the computed value.
        // The only exception is name, which always comes from the bundled template.
        val result = JSONObject()
            .put("id", mergeValue(computed.opt("id"), "templateItem.id", bundled.opt("id")))
            .put("name", bundled.getString("name"))
            .put("category", mergeValue(computed.opt("category"), "templateItem.category", bundled.opt("category")))
            .put("description", mergeValue(computed.opt("description"), "templateItem.description", bundled.opt("description")))
            .put("status", mergeValue(computed.opt("status"), "templateItem.status", bundled.opt("status")))
            .put("version", mergeValue(computed.opt("version"), "templateItem.version", bundled.opt("version")))
            .put("params", mergeParams(computedParams, bundledParams))
            .put("variables", mergeValue(computed.opt("variables"), "templateItem.variables", bundled.opt("variables")))
        val computedMetadata = computed.optJSONObject("local_auto_lighting")
            ?: throw IllegalArgumentException("missing local_auto_lighting")
        // The computed metadata must echo the payload's algorithmVersion and the computed item's
        // own id.
        require(computedMetadata.optInt("alignment_version", 0) == algorithmVersion) {
            "alignment version does not match persistence payload"
        }
        require(computedMetadata.optInt("source_template_id", -1) == computed.optInt("id", -1)) {
            "source template id does not match computed template"
        }
        // These values only fix the expected types, because mergeValue returns the computed value
        // for every scalar. For example, updated_at must be a number and source must be a string.
        val bundledMetadata = JSONObject()
            .put("alignment_version", 1)
            .put("source_template_id", 9)
            .put("source", "native_face_parse")
            .put("updated_at", 0L)
        result.put(
            "local_auto_lighting",
            mergeValue(computedMetadata, "local_auto_lighting", bundledMetadata),
        )
        // The params are resolved again from the merged result, so the reference checks run on
        // exactly what will be written.
        val finalParams = resolveParams(result)
            ?: throw IllegalArgumentException("computed template params are missing")
        validateTemplateReferences(finalParams)
        // This is the last cancellation point. After it the write is not interrupted by the
        // signal.
        cancellationSignal.throwIfCancelled("web_auto_lighting_persist_write")
        val cacheFile = File(photoDir, "auto_relight_template.json")
        val perfT0 = SystemClock.elapsedRealtime()
        val jsonStartedAt = SystemClock.elapsedRealtime()
        val json = result.toString()
        val jsonTimeMs = SystemClock.elapsedRealtime() - jsonStartedAt
        val writeStartedAt = SystemClock.elapsedRealtime()
        val atomicStartedAt = SystemClock.elapsedRealtime()
        val parentDir = cacheFile.parentFile
            ?: throw IOException("cache parent missing: ${cacheFile.absolutePath}")
        val mkdirStartedAt = SystemClock.elapsedRealtime()
        // isDirectory is checked first because mkdirs returns false for a directory that already
        // exists.
        if (!parentDir.isDirectory && !parentDir.mkdirs()) {
            throw IOException("create cache parent failed: ${parentDir.absolutePath}")
        }
        val mkdirMs = SystemClock.elapsedRealtime() - mkdirStartedAt
        // Write to a sibling temp file first, then atomically replace the cache file.
        val tempFile = File(parentDir, "${cacheFile.name}.tmp")
        val writeTextStartedAt = SystemClock.elapsedRealtime()
        tempFile.writeText(json, StandardCharsets.UTF_8)
        val writeTextMs = SystemClock.elapsedRealtime() - writeTextStartedAt
        val renameStartedAt = SystemClock.elapsedRealtime()
        try {
            // On success the existing cache is replaced in one step, so readers see either the old
            // file or the new one. On failure the temp file is removed and the old cache stays as
            // it was.
            Files.move(
                tempFile.toPath(),
                cacheFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (e: Exception) {
            tempFile.delete()
            throw IOException("commit cache failed: ${cacheFile.absolutePath}")
        }
        val renameMs = SystemClock.elapsedRealtime() - renameStartedAt
        val atomicTotalMs = SystemClock.elapsedRealtime() - atomicStartedAt
        val cacheLen = json.length
        val cachePath = cacheFile.absolutePath
        Logger.info(
            "RelightAutoLighting",
            "auto lighting perf cache_write_atomic: total=${atomicTotalMs}ms, " +
                "mkdir=${mkdirMs}ms, write_text=${writeTextMs}ms, rename=${renameMs}ms, " +
                "reason=web_auto_lighting_compute, bytes=$cacheLen, file=$cachePath",
        )
        val atomicWriteTimeMs = SystemClock.elapsedRealtime() - writeStartedAt
        // Finds the first light of type "area" for the log line only. When there is no such light,
        // empty strings are logged.
        val areaRef = resolveParams(result)
            ?.optJSONArray("lights")
            ?.let { lights ->
                var ref: AreaLightSummary? = null
                for (index in 0 until lights.length()) {
                    val light = lights.optJSONObject(index) ?: continue
                    if (light.optString("type") == "area") {
                        ref = AreaLightSummary(
                            id = light.optString("id", ""),
                            areaModel = light.optString("areaModel", ""),
                        )
                        break
                    }
                }
                ref
            }
            ?: AreaLightSummary("", "")
        val jsonLen = json.length
        val filePath = cacheFile.absolutePath
        Logger.info(
            "RelightAutoLighting",
            "saved auto relight template: reason=web_auto_lighting_compute, areaLightId=${areaRef.id}, " +
                "areaModel=${areaRef.areaModel}, bytes=$jsonLen, file=$filePath",
        )
        val totalTimeMs = SystemClock.elapsedRealtime() - perfT0
        Logger.info(
            "RelightAutoLighting",
            "auto lighting perf cache_write: total=${totalTimeMs}ms, json=${jsonTimeMs}ms, atomic_write=${atomicWriteTimeMs}ms, " +
                "reason=web_auto_lighting_compute, bytes=$jsonLen, file=$filePath",
        )
        // Returns a separately parsed copy of the written JSON.
        return JSONObject(result.toString())
    }

    /**
     * The keys of the bundled params drive the loop. Every bundled key must exist in the computed
     * params, and computed keys the bundled template lacks are dropped. lights gets special
     * handling, and every other key goes through mergeValue.
     */
    fun mergeParams(params: JSONObject, bundled: JSONObject): JSONObject {
        val result = JSONObject()
        val iterator = bundled.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            require(params.has(key)) { "params.$key is missing" }
            result.put(key, when (key) {
                "lights" -> {
                    val lights = params.optJSONArray(key)
                        ?: throw IllegalArgumentException("params.lights must be an array")
                    val bundledLights = bundled.optJSONArray(key)
                        ?: throw IllegalStateException("bundled params.lights must be an array")
                    // The lengths must match, but computed lights are matched by id, so they may
                    // come in any order. The output follows the bundled order.
                    require(lights.length() == bundledLights.length()) {
                        "params.lights length changed"
                    }
                    JSONArray().also { merged ->
                        for (index in 0 until bundledLights.length()) {
                            val bundledLight = bundledLights.optJSONObject(index)
                                ?: throw IllegalStateException("bundled params.lights[$index] must be an object")
                            val computedLight = findItemById(bundledLight.optString("id"), lights)
                                ?: throw IllegalArgumentException("params.lights is missing id=${bundledLight.optString("id")}")
                            val mergedLight = JSONObject()
                            val lightIterator = bundledLight.keys()
                            while (lightIterator.hasNext()) {
                                val lightKey = lightIterator.next()
                                // The exemption only changes the error. A missing autoPlacement
                                // still fails at the object check below, with the "must be an
                                // object" message.
                                require(computedLight.has(lightKey) || lightKey == "autoPlacement") {
                                    "params.lights[$index].$lightKey is missing"
                                }
                                val mergedValue = if (lightKey == "autoPlacement") {
                                    val computedMetadata = computedLight.optJSONObject(lightKey)
                                        ?: throw IllegalArgumentException("params.lights[$index].autoPlacement must be an object")
                                    val bundledMetadata = bundledLight.optJSONObject(lightKey)
                                        ?: throw IllegalStateException("bundled params.lights[$index].autoPlacement must be an object")
                                    val path = "params.lights[$index].autoPlacement"
                                    val role = bundledMetadata.optString("role")
                                    // A bundled autoPlacement without a role is shape-merged like
                                    // any other object.
                                    if (role.isBlank()) {
                                        mergeValue(computedMetadata, path, bundledMetadata)
                                    } else {
                                        // Only the keys expected for the light's role are copied from the computed placement.
                                        val filteredKeys = when (role) {
                                            "keyLight" -> keyLightKeys
                                            "fillLight" -> {
                                                // For example, placementMode "face_axis" with
                                                // fallbackUsed true selects fillLightKeys plus
                                                // fallbackKeys, not faceAxisFillKeys.
                                                val hasFaceAxisFill = computedMetadata.optString("placementMode") == "face_axis"
                                                val fallbackUsed = computedMetadata.optBoolean("fallbackUsed", false)
                                                when {
                                                    hasFaceAxisFill && !fallbackUsed -> faceAxisFillKeys
                                                    fallbackUsed -> fillLightKeys + fallbackKeys
                                                    else -> fillLightKeys
                                                }
                                            }
                                            else -> throw IllegalArgumentException("$path has unsupported role=$role")
                                        }
                                        JSONObject().apply {
                                            for (metadataKey in filteredKeys) {
                                                // Every selected key must exist in the computed
                                                // metadata. Values are deep-copied with a finiteness
                                                // check, and computed keys outside the set are
                                                // dropped.
                                                require(computedMetadata.has(metadataKey)) {
                                                    "$path.$metadataKey is missing"
                                                }
                                                put(metadataKey, toJsonCompatible(computedMetadata.opt(metadataKey), "$path.$metadataKey"))
                                            }
                                        }
                                    }
                                } else {
                                    mergeValue(
                                        computedLight.opt(lightKey),
                                        "params.lights[$index].$lightKey",
                                        bundledLight.opt(lightKey),
                                    )
                                }
                                mergedLight.put(lightKey, mergedValue)
                            }
                            // These keys are put after the bundled keys. If a bundled light also
                            // has one of them, this replaces the shape-checked value with the
                            // computed one, which is checked only by toJsonCompatible.
                            for (mobileKey in mobileLightKeys) {
                                if (computedLight.has(mobileKey)) {
                                    mergedLight.put(mobileKey, toJsonCompatible(computedLight.opt(mobileKey), "params.lights[$index].$mobileKey"))
                                }
                            }
                            merged.put(mergedLight)
                        }
                    }
                }
                else -> mergeValue(params.opt(key), "params.$key", bundled.opt(key))
            })
        }
        return result
    }

    /**
     * The bundled value defines the shape and the computed value supplies the data. For example,
     * bundled {"a":1,"b":"x"} with computed {"a":2,"b":"y","c":true} gives {"a":2,"b":"y"}. A type
     * mismatch or a missing key throws, with the path in the message.
     */
    fun mergeValue(value: Any?, path: String, bundledValue: Any?): Any = when (bundledValue) {
        is JSONObject -> {
            val computedObject = value as? JSONObject
                ?: throw IllegalArgumentException("$path must be an object")
            JSONObject().also { result ->
                val iterator = bundledValue.keys()
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    require(computedObject.has(key)) { "$path.$key is missing" }
                    result.put(key, mergeValue(computedObject.opt(key), "$path.$key", bundledValue.opt(key)))
                }
            }
        }
        is JSONArray -> {
            val computedArray = value as? JSONArray
                ?: throw IllegalArgumentException("$path must be an array")
            // Array elements that are objects with a non-blank id are matched by id. All other
            // elements are paired by index.
            require(computedArray.length() == bundledValue.length()) { "$path length changed" }
            JSONArray().also { result ->
                for (index in 0 until bundledValue.length()) {
                    val bundledItem = bundledValue.opt(index)
                    val computedItem = if (bundledItem is JSONObject && bundledItem.optString("id").isNotBlank()) {
                        findItemById(bundledItem.optString("id"), computedArray)
                            ?: throw IllegalArgumentException("$path is missing id=${bundledItem.optString("id")}")
                    } else {
                        computedArray.opt(index)
                    }
                    result.put(mergeValue(computedItem, "$path[$index]", bundledItem))
                }
            }
        }
        is Number -> (value as? Number)
            ?.also { require(it.toDouble().isFinite()) { "$path must be finite" } }
            ?: throw IllegalArgumentException("$path must be a number")
        is Boolean -> value as? Boolean ?: throw IllegalArgumentException("$path must be a boolean")
        is String -> value as? String ?: throw IllegalArgumentException("$path must be a string")
        // A bundled null requires the computed value to be null as well.
        JSONObject.NULL, null -> {
            require(value == null || value === JSONObject.NULL) { "$path must be null" }
            JSONObject.NULL
        }
        else -> throw IllegalArgumentException("unsupported persistence shape at $path")
    }

    /**
     * Normalizing also forces viewMode 2d on the bundled template. A read or parse failure is
     * logged and yields null. A template whose params cannot be resolved also yields null, but
     * without a log entry.
     */
    fun loadBundledTemplate(context: Context): JSONObject? =
        runCatching {
            context.applicationContext.assets.open("lighting_lab_auto_template.json")
                .bufferedReader(StandardCharsets.UTF_8)
                .use { normalizeTemplate(JSONObject(it.readText())) }
        }.onFailure {
            Logger.log(5, "RelightAutoLighting", "read bundled auto lighting template failed.", it)
        }.getOrNull()

    /**
     * params may be an object or a JSON string, and an unparseable string yields null. When params
     * contains a data object, that inner object is returned.
     */
    fun resolveParams(template: JSONObject): JSONObject? {
        val params = when (val rawParams = template.opt("params")) {
            is JSONObject -> rawParams
            is String -> runCatching { JSONObject(rawParams) }.getOrNull()
            else -> null
        } ?: return null
        return params.optJSONObject("data") ?: params
    }

    /**
     * Ids are compared exactly as stored, while the reference fields are trimmed before lookup. A
     * reference that is absent, null or blank is allowed.
     */
    fun validateTemplateReferences(template: JSONObject) {
        val lights = template.optJSONArray("lights") ?: throw IllegalArgumentException("computed template lights must be an array")
        val groups = template.optJSONArray("lightGroups") ?: throw IllegalArgumentException("computed template lightGroups must be an array")
        val lightIds = HashSet<String>()
        for (index in 0 until lights.length()) {
            val light = lights.optJSONObject(index) ?: throw IllegalArgumentException("computed template light must be an object")
            val id = light.optString("id")
            // HashSet.add returns false for an id already seen, so a duplicate fails this check.
            require(id.isNotBlank() && lightIds.add(id)) { "computed template light id is invalid or duplicated" }
        }
        val groupIds = HashSet<String>()
        for (index in 0 until groups.length()) {
            val group = groups.optJSONObject(index) ?: throw IllegalArgumentException("computed template light group must be an object")
            val id = group.optString("id")
            require(id.isNotBlank() && groupIds.add(id)) { "computed template group id is invalid or duplicated" }
        }
        for (index in 0 until lights.length()) {
            // getJSONObject cannot fail here, because the first loop already proved every entry is
            // an object.
            val groupId = lights.getJSONObject(index).optTrimmedString("groupId", "computed template lights[$index].groupId")
            require(groupId == null || groupId in groupIds) { "computed template light group reference is invalid" }
        }
        for (index in 0 until groups.length()) {
            // Only existence of the parent group is checked. A group may name itself or form a
            // cycle without failing.
            val parentGroupId = groups.getJSONObject(index).optTrimmedString("parentGroupId", "computed template lightGroups[$index].parentGroupId")
            require(parentGroupId == null || parentGroupId in groupIds) { "computed template parent group reference is invalid" }
        }
        // selectedLightId is optional, but when it is set it must name an existing light.
        val selectedLightId = template.optTrimmedString("selectedLightId", "computed template selectedLightId")
        require(selectedLightId == null || selectedLightId in lightIds) { "computed template selectedLightId is invalid" }
    }
}
