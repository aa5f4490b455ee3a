/*
 * Serves the data side of the relight web page through a WebView asset loader path handler: one
 * session JSON and the image files it points to. handle routes "session" to buildSession and
 * "maps/<type>" to serveMap, and turns any exception into a 500 JSON body. buildSession resolves
 * the source image lazily and lists material maps, either from a runtime preset bundle or from
 * fixed file names in photoDir. It then picks a lighting template by priority: preset, then debug
 * template, then the auto template cache, then the bundled template. Each map entry's url ends in
 * maps/<type>, so the page fetches it back through serveMap, which converts EXR files to PNG on
 * the fly.
 */
package app.relight

import ai.ellalin.lumaq.PolaroidRelightActivity
import ai.ellalin.lumaq.relight.RelightCancellationSignal
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import app.filter.PolaroidRecordStore
import app.imaging.ImageUtils
import app.imaging.RelightSupport
import app.util.Logger
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 轻量数据 PathHandler：只返回会话 JSON 和贴图文件。
 */
class RelightWebPathHandler(
    context: PolaroidRelightActivity,
    val photoDir: File,
    private val recordId: Long,
    private val cancellationSignal: RelightCancellationSignal,
    private val debugTemplate: JSONObject?,
    private val preset: RelightDebugRuntimeBundle?,
    private val syncToWeiglow: Boolean,
) : WebViewAssetLoader.PathHandler {
    private val appContext = context.applicationContext
    private val recordStore = PolaroidRecordStore(appContext)
    /**
     * Resolved on the first session or Source map request. If no source image exists, the
     * IOException reaches handle and becomes a 500, and the next request tries again because lazy
     * does not keep a failed result.
     */
    private val sourceInfo = lazy { resolveSourceInfo(photoDir) }

    override fun handle(path: String): WebResourceResponse? {
        // The query string and surrounding slashes are dropped, so "/session?t=1" becomes
        // "session" and "maps/Normal/" becomes "maps/Normal"; whatever follows "maps/" is taken as
        // the map type name.
        val normalizedPath = path.substringBefore('?').trim().trim('/')
        return try {
            when {
                normalizedPath == "session" -> RelightSupport.createJsonResponse(200, buildSession())
                normalizedPath.startsWith("maps/") -> serveMap(normalizedPath.removePrefix("maps/"))
                else -> RelightSupport.createTextResponse(404, "not found")
            }
        } catch (error: Exception) {
            // Failures such as missing files or unreadable image sizes are logged and answered as
            // a JSON body with code 500 and the exception message, so the exception does not
            // escape to the WebView.
            Logger.error("RelightWebClientData", "RelightWebClient data request failed: $normalizedPath", error)
            RelightSupport.createJsonResponse(
                500,
                JSONObject()
                    .put("code", 500)
                    .put("message", error.message ?: "request failed"),
            )
        }
    }

    /**
     * Also public, so it can be called outside handle; it checks the cancellation signal first,
     * before any file is read.
     */
    fun buildSession(): JSONObject {
        cancellationSignal.throwIfCancelled("build_relight_session")
        // Record ids of zero or below skip the store lookup, which leaves cameraMode as an empty
        // string in the output.
        val record = recordId.takeIf { it > 0L }?.let { recordStore.getRecordSnapshot(it.toString()) }
        val source = sourceInfo.value
        // The put chain belongs only to the fallback object. With a preset, the map set comes
        // solely from buildPresetMapSet; without one, it starts with source and relightInput
        // entries that share the source image's mime type and size.
        val mapObject = preset?.let(::buildPresetMapSet) ?: JSONObject()
            .put("source", mapJson("source", "Source", source.mimeType, source.size))
            .put("relightInput", mapJson("relightInput", "Source", source.mimeType, source.size))
        // Without a preset, each fixed file name is added only if it exists and is non-empty, so
        // absent maps are left out of the session instead of being listed with a url that returns
        // 404.
        if (preset == null) {
            putMapEntry(File(photoDir, "normal.png"), "normal", "Normal", mapObject)
            putMapEntry(File(photoDir, "basecolor.png"), "baseColor", "BaseColor", mapObject)
            putMapEntry(File(photoDir, "roughness.png"), "roughness", "Roughness", mapObject)
            putMapEntry(File(photoDir, "metallic.png"), "metallic", "Metallic", mapObject)
            // F0 takes the first non-empty file of three alternative names.
            findF0File()?.let { putMapEntry(it, "f0", "F0", mapObject) }
            putMapEntry(File(photoDir, "alpha.png"), "alpha", "Alpha", mapObject)
            putMapEntry(File(photoDir, "depth.png"), "depth", "Depth", mapObject)
        }

        // A preset or a debug template switches off both the bundled template and the auto
        // template cache, and with them savedParams and the autoLighting metadata.
        val disableTemplates = preset != null || debugTemplate != null
        val bundledTemplate = if (!disableTemplates) TemplateUtil.loadBundledTemplate(appContext)
            ?.let { JSONObject(it.toString()) }
        else null
        val cachedTemplate = if (!disableTemplates) readAutoTemplateCache()
        else null
        // Saved params are only checked against the bundled template; building the session may
        // delete an invalid params file as a side effect.
        val savedParams = bundledTemplate?.let(::loadSavedParams)
        // A preset gives no template. A debug template is wrapped as a single item with copied
        // params; otherwise the cached auto template is used, then the bundled one. The result is
        // the only item in the templates list, or the list is empty.
        val templateItem = when {
            preset != null -> null
            debugTemplate != null -> JSONObject()
                .put("id", "android-debug-template")
                .put("name", "Android Debug Template")
                .put("params", JSONObject(debugTemplate.toString()))
            cachedTemplate != null -> cachedTemplate
            else -> bundledTemplate
        }
        val templateResponse = JSONObject()
            .put("code", 200)
            .put("data", JSONObject().put("items", JSONArray().apply {
                if (templateItem != null) put(templateItem)
            }))
        // 仅在预设或调试模板模式下由模板中的面光推算初始强度，其余情况使用默认值。
        val lightIntensity = if (!disableTemplates) 0.28 else templateItem?.let { item ->
            val params = TemplateUtil.resolveParams(item)
            // With a preset, templateItem is null and the outer elvis gives 0.28, so this
            // derivation only runs for a debug template.
            val lights = params?.optJSONArray("lights")
            if (params == null || lights == null) return@let 0.28
            // Prefers the first area light whose name matches TemplateUtil's name pattern; if none
            // matches, the first area light of any name is used.
            val areaLight = (0 until (params.optJSONArray("lights")?.length() ?: 0))
                .asSequence().mapNotNull { index -> params.optJSONArray("lights")?.optJSONObject(index) }
                .firstOrNull { light ->
                    light.optString("type") == "area" && TemplateUtil.areaLightNamePattern.matches(light.optString("name"))
                } ?: (0 until lights.length())
                .asSequence().mapNotNull(lights::optJSONObject)
                .firstOrNull { it.optString("type") == "area" }
            if (areaLight == null) return@let 0.28
            val intensity = TemplateUtil.toFiniteDouble(areaLight.opt("intensity"))
            // The base is mobileReleaseBaseIntensity, else the slider config's area max when it is
            // positive.
            val base = TemplateUtil.toFiniteDouble(areaLight.opt("mobileReleaseBaseIntensity"))
                ?: params.optJSONObject("lightIntensitySliderConfig")
                    ?.optJSONObject("area")
                    ?.opt("max")
                    ?.let(TemplateUtil::toFiniteDouble)
                    ?.takeIf { it > 0.0 }
            // The result is intensity divided by base, clamped to 0..1. Intensity 0.7 with base
            // 2.0 gives 0.35, and 3.0 with base 2.0 gives 1.0; a missing or non-positive base
            // falls back to 0.28.
            if (intensity == null || base == null || !intensity.isFinite() || !base.isFinite() || base <= 0.0) 0.28
            else (intensity / base).coerceIn(0.0, 1.0)
        } ?: 0.28
        // The face parse cache is read only without a preset; updated_at is added to its body only
        // when the cache carries one.
        val faceParse = if (preset == null) RelightPhotoFiles.readFaceParseCache(photoDir) else null
        val host = JSONObject()
            .put("databaseRecordId", if (recordId > 0L) recordId else JSONObject.NULL)
            .put("cameraMode", record?.cameraMode ?: "")
        // The preset's material id replaces the record-based id, the setCode and the session id.
        val materialId = preset?.materialId ?: "android-material-$recordId"
        val materialSet = JSONObject()
            .put("schema", "relight-material@2")
            .put("id", materialId)
            .put("setCode", preset?.materialId ?: "LmLightPolaroid::$recordId")
            .put("width", source.size.width)
            .put("height", source.size.height)
            .put("maps", mapObject)
            .put("metadata", JSONObject()
                .put("recordId", recordId)
                .put("sourceRole", source.role.value)
                .put("cameraMode", host.optString("cameraMode", "")))
        val metadata = JSONObject()
            .put("host", "android")
            .put("contractVersion", 1)
            .put("databaseRecordId", recordId)
            .put("cameraMode", host.optString("cameraMode", ""))
            .put("sourceRole", source.role.value)
        preset?.compareContext?.let { metadata.put("compareContext", it.toJson()) }
        // The sync capability is advertised under metadata.hostCapabilities only when the
        // constructor flag is set.
        if (syncToWeiglow) {
            val capabilities = metadata.optJSONObject("hostCapabilities") ?: JSONObject()
            capabilities.put("syncToWeiglow", JSONObject()
                .put("enabled", true)
                .put("schema", "mobile-relight-sync@1"))
            metadata.put("hostCapabilities", capabilities)
        }
        // autoLighting is present only in plain mode with a loaded bundled template. It embeds the
        // raw bundled template, plus the cached template and saved params when they exist;
        // computedAt is the build time in epoch milliseconds.
        if (!disableTemplates && bundledTemplate != null) {
            metadata.put("autoLighting", JSONObject()
                .put("mode", "web-active")
                .put("platform", "android")
                .put("algorithmVersion", 5)
                .put("computedAt", System.currentTimeMillis())
                .put("rawTemplate", bundledTemplate).also {
                    cachedTemplate?.let { item -> it.put("cachedTemplate", item) }
                    savedParams?.let { item -> it.put("savedParams", item) }
                })
        }

        // templates is JSON null in preset mode, and faceParse is JSON null when no cache was
        // read.
        return JSONObject()
            .put("schema", "relight-session@1")
            .put("id", preset?.materialId?.let { "android-weiglow-session-$it" } ?: "android-session-$recordId")
            .put("provider", "native")
            .put("initialLightingState", JSONObject()
                .put("intensity", lightIntensity)
                .put("orbitX", 0.72)
                .put("orbitY", 0.42))
            .put("materialSet", materialSet)
            .put("templates", if (preset == null) templateResponse else JSONObject.NULL)
            .put("faceParse", faceParse?.let { cache ->
                JSONObject()
                    .put("code", 200)
                    .put("data", JSONObject().put("face_parse", cache.faceParse))
                    .also { body -> cache.updatedAt?.let { body.put("updated_at", it.toLong()) } }
            } ?: JSONObject.NULL)
            .put("metadata", metadata)
            .also { session ->
                preset?.let {
                    // The preset lighting input carries a copy of the preset JSON.
                    session.put("lightingInput", JSONObject()
                        .put("kind", "weiglow-preset")
                        .put("preset", JSONObject(it.preset.toString())))
                }
                // This is written after the preset entry, but the two never clash: autoLighting
                // exists only when there is no preset.
                if (metadata.optJSONObject("autoLighting") != null) {
                    session.put("lightingInput", JSONObject().put("kind", "mobile-template"))
                }
            }
    }

    /**
     * Resolves a map type to a file: a preset map for that type wins, otherwise the fixed photoDir
     * name is used. Unknown types and missing or empty files give 404 "missing map".
     */
    private fun serveMap(mapKey: String): WebResourceResponse {
        val canonical = canonicalMapType(mapKey)
        // canonicalMapType accepts aliases, so "base_color", "relightInput" or "specular" still
        // resolve to BaseColor, Source and F0.
        val presetMap = preset?.maps?.get(RelightSupport.normalizeMapType(canonical))
        val file = presetMap?.file
        val mapFile = file ?: when (canonical) {
            "Normal" -> File(photoDir, "normal.png")
            "BaseColor" -> File(photoDir, "basecolor.png")
            "Roughness" -> File(photoDir, "roughness.png")
            "Metallic" -> File(photoDir, "metallic.png")
            "F0" -> findF0File()
            "Alpha" -> File(photoDir, "alpha.png")
            "Depth" -> File(photoDir, "depth.png")
            "Source" -> sourceInfo.value.file
            else -> null
        } ?: return RelightSupport.createTextResponse(404, "missing map")
        // The non-empty check also covers files supplied by the preset.
        if (!mapFile.isNonEmptyFile()) return RelightSupport.createTextResponse(404, "missing map")
        // EXR is decoded in full and re-encoded as PNG in memory, matching the image/png mime type
        // that resolveSourceInfo reports for an EXR source. The bitmap is recycled even when
        // encoding fails.
        if (mapFile.extension.equals("exr", true)) {
            val bitmap = ImageUtils.decodeExrBitmap(mapFile, Int.MAX_VALUE)
            return try {
                val output = ByteArrayOutputStream()
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                    throw IOException("EXR source encoding failed")
                }
                WebResourceResponse(
                    "image/png", null, ByteArrayInputStream(output.toByteArray()),
                )
            } finally {
                bitmap.recycle()
            }
        }
        // Other files are streamed as they are, with the preset's mime type when it is given, else
        // the detected one.
        return RelightSupport.createStreamResponse(
            presetMap?.mimeType ?: mapFile.mimeType(),
            FileInputStream(mapFile),
        )
    }

    /**
     * Only preset maps whose type canonicalizes to a known key get an entry; other types are
     * dropped. Each url uses the preset's own mapType string, which serveMap canonicalizes again.
     */
    private fun buildPresetMapSet(preset: RelightDebugRuntimeBundle): JSONObject {
        val maps = JSONObject()
        preset.maps.values.forEach { map ->
            val key = when (canonicalMapType(map.mapType)) {
                "Normal" -> "normal"
                "BaseColor" -> "baseColor"
                "Roughness" -> "roughness"
                "Metallic" -> "metallic"
                "F0" -> "f0"
                "Alpha" -> "alpha"
                "Depth" -> "depth"
                "Source" -> "source"
                else -> null
            }
            if (key != null) {
                val size = readImageSize(map.file)
                maps.put(key, mapJson(key, map.mapType, map.mimeType, size))
                // relightInput mirrors the source only when mapType is exactly "Source"; an alias
                // such as "source" gives a source entry without it.
                if (map.mapType == "Source") {
                    maps.put("relightInput", mapJson("relightInput", "Source", map.mimeType, size))
                }
            }
        }
        return maps
    }

    // 校验上次保存的参数；无效时删除该文件。
    private fun loadSavedParams(bundledTemplate: JSONObject): JSONObject? {
        // Only reached when the bundled template loaded.
        val file = File(photoDir, "last_relight_params.json")
        if (!file.isFile) return null
        // Empty or unparseable files yield null and so count as invalid.
        val saved = runCatching { if (file.isNonEmptyFile()) JSONObject(file.readText()) else null }.getOrNull()
        val params = saved?.optJSONObject("relight_preset_params")
        // To be valid, the file needs a relight_preset_params object with a lights array and no
        // light whose autoPlacement has a role. The bundled params must also resolve, and the
        // merge must pass reference validation; any throw in this block marks the file invalid.
        val valid = saved != null && params != null && runCatching {
            val baseParams = checkNotNull(TemplateUtil.resolveParams(bundledTemplate)) {
                "bundled template params are missing"
            }
            val lights = params.optJSONArray("lights") ?: throw IllegalArgumentException("saved params lights must be an array")
            repeat(lights.length()) { index ->
                val observation = lights.optJSONObject(index)
                    ?.optJSONObject("autoPlacement")
                require(observation == null || !observation.has("role")) {
                    "saved params must not contain runtime autoPlacement.role"
                }
            }
            val result = TemplateUtil.mergeParams(params, baseParams)
            TemplateUtil.validateTemplateReferences(result)
        }.isSuccess
        // Returns a copy of the whole saved object, not just its params.
        if (valid) return JSONObject(saved.toString())
        // Invalid files are deleted so later sessions do not check them again; logging is wrapped
        // so that a logger failure cannot break the session.
        if (!file.delete()) {
            runCatching {
                Logger.warn("RelightLastParams", "failed to discard invalid last relight params: ${file.absolutePath}")
            }
        } else {
            runCatching {
                Logger.info("RelightLastParams", "discarded invalid last relight params: ${file.absolutePath}")
            }
        }
        return null
    }

    /**
     * Unlike saved params, an unreadable cache file is only logged and ignored, not deleted; the
     * normalized template comes back as a fresh copy.
     */
    private fun readAutoTemplateCache(): JSONObject? {
        val cacheFile = File(photoDir, AUTO_RELIGHT_TEMPLATE_FILE)
        if (!cacheFile.isNonEmptyFile()) return null
        return runCatching {
            TemplateUtil.normalizeTemplate(JSONObject(cacheFile.readText()))
        }.onFailure { error ->
            Logger.log(
                5,
                "RelightAutoLighting",
                "ignore invalid auto relight template cache: reason=invalid_json, file=${cacheFile.absolutePath}",
                error,
            )
        }.getOrNull()?.let { JSONObject(it.toString()) }
    }

    /**
     * f0.png wins over reflect.png, which wins over specular.png; serveMap uses the same lookup,
     * so the listed entry and the served file agree.
     */
    private fun findF0File(): File? = listOf("f0.png", "reflect.png", "specular.png")
        .asSequence()
        .map { File(photoDir, it) }
        .firstOrNull { it.isNonEmptyFile() }

    companion object {
        /**
         * Name of the auto template cache file inside photoDir.
         */
        const val AUTO_RELIGHT_TEMPLATE_FILE = "auto_relight_template.json"

        /**
         * The image the material maps were made from: the compressed relight input when present,
         * else the filter output, else the original photo.
         */
        fun resolveSourceInfo(photoDir: File): RelightSource {
            // Source priority: compressed relight input, then filter output, then the original
            // image; with none of them an IOException fails the request.
            val compressed = File(photoDir, "relight_input_compressed.png")
            val filterOutput = File(photoDir, "filter_output.jpg")
            val (file, role) = when {
                compressed.isNonEmptyFile() -> compressed to FileRole.RELIGHT_INPUT_COMPRESSED
                filterOutput.isNonEmptyFile() -> filterOutput to FileRole.FILTER_OUTPUT
                else -> (LocalFaceParseAnalyzer.findOriginalImage(photoDir)
                    ?: throw IOException("missing relight source: ${photoDir.absolutePath}")) to FileRole.ORIGINAL
            }
            // EXR is served as PNG by serveMap.
            val mimeType = if (file.extension.equals("exr", true)) "image/png" else file.mimeType()
            // The size is read from the file itself, so an unreadable image throws here too.
            return RelightSource(file, role, mimeType, readImageSize(file))
        }

        /**
         * Matching ignores case and surrounding whitespace. Unknown names come back unchanged, in
         * their original case and spacing, so they match no branch in serveMap.
         */
        fun canonicalMapType(mapType: String): String {
            return when (mapType.trim().lowercase(Locale.US)) {
                "basecolor", "base_color" -> "BaseColor"
                "normal" -> "Normal"
                "metallic" -> "Metallic"
                "roughness" -> "Roughness"
                "f0", "reflect", "specular" -> "F0"
                "alpha" -> "Alpha"
                "depth" -> "Depth"
                "source", "relightinput", "relight_input" -> "Source"
                else -> mapType
            }
        }

        /**
         * Null, missing and empty files add nothing.
         */
        fun putMapEntry(file: File?, key: String, mapType: String, target: JSONObject) {
            val validFile = file?.takeIf { it.isNonEmptyFile() } ?: return
            target.put(
                key,
                mapJson(key, mapType, validFile.mimeType(), readImageSize(validFile)),
            )
        }

        /**
         * The url ends in maps/<mapType>, which handle routes to serveMap.
         */
        fun mapJson(key: String, mapType: String, mimeType: String, size: RelightImageSize): JSONObject {
            return JSONObject()
                .put("type", key)
                .put("url", "/api/relight/maps/$mapType")
                .put("mimeType", mimeType)
                .put("width", size.width)
                .put("height", size.height)
        }

        /**
         * Content detection decides first. A file it cannot identify is treated as image/jpeg only
         * for jpg or jpeg extensions, and as image/png for any other.
         */
        fun File.mimeType(): String {
            // 识别不出文件类型时按扩展名回退。
            RelightSupport.detectImageFileType(this)?.let { return it.mimeType }
            val ext = extension.lowercase(Locale.US)
            return if (ext == "jpg" || ext == "jpeg") "image/jpeg" else "image/png"
        }

        /**
         * EXR sizes come from the data window header. Other formats are bounds-decoded without
         * loading pixels, and a non-positive width or height means the decode failed, so an
         * IOException is thrown.
         */
        fun readImageSize(file: File): RelightImageSize {
            if (file.extension.equals("exr", true)) {
                return RandomAccessFile(file, "r").use { stream ->
                    val exrSize = ImageUtils.readExrDataWindow(stream, file)
                    RelightImageSize(exrSize.width, exrSize.height)
                }
            }
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, options)
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                throw IOException("failed to read image size: ${file.absolutePath}")
            }
            return RelightImageSize(options.outWidth, options.outHeight)
        }

        /**
         * Zero-length files count as missing wherever this check is used.
         */
        fun File.isNonEmptyFile(): Boolean = isFile && length() > 0L
    }
}
