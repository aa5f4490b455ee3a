/*
 * Exposes native relight operations to a WebView page through @JavascriptInterface methods, and
 * gives helper routines to the background save tasks that receive this bridge. Each bridge call
 * parses its JSON string with parseBridgePayload, then either forwards it to a constructor
 * callback on the UI thread or starts a named ThreadPools task (ExportTask, AutoLightingWebTask,
 * ImageImportTask). The type of saveDestination picks the route. ClosePage unlocks record saving,
 * auto-lighting templates and the record-directory files, KeepPageMaterial only goes through image
 * import, and requireRecordDestination throws for any other type. encodeRelightExport turns the
 * page's PNG into the JPEG, optional PNG and debug JPEG, buildSaveParams describes that result as
 * JSON, and writeAtomically stores files. cancellationSignal gates both saving and the WeiGlow
 * sync.
 */
package app.relight

import ai.ellalin.lumaq.PolaroidRelightActivity
import ai.ellalin.lumaq.diagnostics.EventAttributesSupplier
import ai.ellalin.lumaq.diagnostics.ImageImportTask
import ai.ellalin.lumaq.relight.RelightCancellationSignal
import app.camera6.ExportNames
import app.camera6.ExportStems
import app.capture.TimestampOverlay
import app.filter.PolaroidRecordStore
import app.image.CaptureRenderer
import app.util.Logger
import app.util.ThreadPools
import diagnostics.Tracer
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Base64
import android.webkit.JavascriptInterface
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * 布光页 WebView 桥接对象。
 *
 * 它承接 WebView JavaScript bridge、布光页关闭、保存 JPEG、回写 State JSON、
 * 灯源模板持久化和 WeiGlow 同步等原生能力。
 */
class RelightWebBridge(
    val activity: PolaroidRelightActivity,
    val saveDestination: ServiceHolder,
    @JvmField val cancellationSignal: RelightCancellationSignal,
    val onRestoreRequest: () -> Unit,
    val onDiscardRequest: () -> Unit,
    @JvmField val onClientEvent: (JSONObject) -> Unit,
    val onSaveResolved: (Boolean, String, String?) -> Unit,
    @JvmField val onAutoLightingPersistenceResolved: (String, Boolean, String?) -> Unit,
    @JvmField val onAutoLightingInvalidationResolved: (String, Boolean, String?) -> Unit,
    val onSyncToWeiglowRequest: (String, String) -> Unit,
    @JvmField val onCloseRequest: (JSONObject?) -> Unit,
) {
    val presetSystemAlbumExporter = PresetExporter(
        activity.applicationContext,
    )
    /**
     * The store is built only on the first getDatabase call. Kotlin's default lazy mode is
     * synchronized, so background tasks that call getDatabase at the same time share one instance.
     */
    val lazyDatabase = lazy {
        PolaroidRecordStore(activity)
    }

    val closed = AtomicBoolean(false)

    /**
     * 生成保存记录时写入的布光参数 JSON。
     */
    fun buildSaveParams(
        exportFilename: String,
        state: JSONObject,
        pngBytes: ByteArray,
        export: EncodedJpeg,
    ): JSONObject {
        // The preset params fall back in order: relightPresetParams, then lightingState, then a
        // fresh copy of the whole state. For a state with only lightingState,
        // relight_preset_params and lighting_state hold the same object.
        val presetParams = state.optJSONObject("relightPresetParams")
            ?: state.optJSONObject("lightingState")
            ?: JSONObject(state.toString())
        val lightingState = state.optJSONObject("lightingState") ?: JSONObject(state.toString())
        // requireRecordDestination throws for non-ClosePage destinations, so this method only
        // works for record saves. The record id is stored twice: as-is under source_id and as a
        // string under source_record_id.
        val withSources = JSONObject()
            .put("source_id", requireRecordDestination().recordId)
            .put("source_record_id", requireRecordDestination().recordId.toString())
            .put("export_filename", exportFilename)
            .put("output_format", "png")
            .put("operation", "relight")
            .put("algorithm_version", "webview_default")
            .put("save_target", "relight.png")
            .put("light_source_list", state.optJSONArray("lightSourceList") ?: JSONArray())
            .put("lighting_state", lightingState)
            .put("relight_preset_params", presetParams)
            .put("export_validation", state.optJSONObject("exportValidation") ?: JSONObject())
            .put("model_postprocess", state.optJSONObject("modelPostprocess") ?: JSONObject())
            .put("encoded_input_bytes", pngBytes.size)
        // When export comes from encodeRelightExport, the input, source and output sizes are all
        // the decoded PNG's size, because any mismatch throws there.
        val encodedWidth = export.inputWidth
        val sourceHeight = export.sourceHeight
        val sourceWidth = export.sourceWidth
        return withSources
            .put("encoded_input_width", encodedWidth)
            .put("encoded_input_height", export.inputHeight)
            .put("source_width", sourceWidth)
            .put("source_height", sourceHeight)
            .put(
                "source_short_long_ratio",
                if (sourceWidth > 0 && sourceHeight > 0) {
                    // The ratio is the short side over the long side, which is orientation-free.
                    // For example, 3000x4000 and 4000x3000 both give 0.75.
                    minOf(sourceWidth, sourceHeight).toDouble() / maxOf(sourceWidth, sourceHeight)
                } else {
                    // If either dimension is zero or negative, the ratio is 0.0, so the value is
                    // never NaN or negative.
                    0.0
                },
            )
            .put("output_size_rule", "source_native_size")
            .put("output_width", export.outputWidth)
            .put("output_height", export.outputHeight)
            .put("png_bytes", pngBytes.size)
            .put("lossless_png_passthrough", true)
            .put("background_composited", false)
            .put("saved_at", System.currentTimeMillis())
    }

    /**
     * Each call checks the cast again. Preset (KeepPageMaterial) destinations get an
     * IllegalStateException instead of record fields.
     */
    fun requireRecordDestination(): ClosePage {
        return saveDestination as? ClosePage
            ?: throw IllegalStateException("record save APIs cannot be used by the preset destination")
    }

    /**
     * 关闭布光页。
     */
    @JavascriptInterface
    fun closeRelightPageWithPayload(params: String?) {
        // A null params string parses as an empty object. Unlike onRelightClientEvent, a payload
        // that fails to parse is still forwarded, as null.
        val payload = parseBridgePayload(params)
        // JavascriptInterface methods run on a WebView background thread, so the close callback is
        // posted to the UI thread.
        activity.runOnUiThread {
            onCloseRequest(payload)
        }
    }

    fun getDatabase(): PolaroidRecordStore {
        return lazyDatabase.value
    }

    @JavascriptInterface
    fun discardRelightPage(@Suppress("UNUSED_PARAMETER") reason: String?) {
        // reason is ignored, and the discard callback always runs on the UI thread.
        activity.runOnUiThread {
            onDiscardRequest()
        }
    }

    /**
     * 读取记录目录中的 creative.json；元数据无效时记录诊断并返回 null。
     */
    fun loadCreative(): Pair<String?, (Bitmap) -> Bitmap>? {
        // The result is null in three cases: creative.json is not a file, the loader returns no
        // renderer, or any exception is thrown. Only the exception case is recorded as a failed
        // trace span.
        val file = File(requireRecordDestination().photoDir, "creative.json")
        val isFile = file.isFile
        var creativeId: String? = null
        try {
            if (isFile) {
                val renderer = CaptureRenderer(activity).loadLegacyEffect(file)
                if (renderer != null) {
                    creativeId = renderer.effectId
                    // encodeRelightExport later casts the first value to String and the second to
                    // (Bitmap) -> Bitmap, so this pair must keep that order. The effect renders to
                    // encoded bytes, which are decoded back into a bitmap here.
                    return Pair(creativeId) { bitmap: Bitmap ->
                        renderer.renderer(bitmap).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                            ?: throw IllegalStateException("decode creative render failed")
                    }
                }
            }
            // This is reached when the file is absent or loadLegacyEffect returned null. Neither
            // case is traced.
            return null
        } catch (e: Exception) {
            // creativeId is still null if the failure happened before effectId was read.
            val span = Tracer.begin(ReapplyRelightRules.REAPPLY_RULE, EventAttributesSupplier(creativeId, 2))
            span.fail("metadata_invalid")
            return null
        }
    }

    @JavascriptInterface
    fun invalidateAutoLightingTemplate(requestId: String?, callbackId: String?) {
        // A blank callback id leaves nothing to resolve, so the request is dropped silently.
        val safeCallbackId = callbackId.orEmpty()
        if (safeCallbackId.isBlank()) {
            return
        }
        // A preset destination is rejected at once on the calling bridge thread, not the UI
        // thread. The callback gets the reason code preset_destination_rejected.
        if (saveDestination !is ClosePage) {
            onAutoLightingInvalidationResolved(
                safeCallbackId,
                false,
                "preset_destination_rejected",
            )
            return
        }
        // The only difference from persistAutoLightingTemplate is the final argument: 1 here, 0
        // there. Both calls use the same thread name.
        ThreadPools.executeNamed(
            "polaroid.relight.auto_lighting.persist",
            AutoLightingWebTask(this, requestId, safeCallbackId, 1),
        )
    }

    /**
     * 写入 debug modified 图片与本次布光参数，失败时只记录日志。
     */
    fun saveDebugModifiedImage(jpegBytes: ByteArray, params: JSONObject): Boolean {
        return runCatching {
            // The mkdirs result is ignored. A directory that cannot be created shows up as the
            // writeBytes failure below.
            requireRecordDestination().photoDir.mkdirs()
            // The image is written directly. Only the params file below goes through
            // writeAtomically.
            File(requireRecordDestination().photoDir, "modified.jpg").writeBytes(jpegBytes)
            val paramsFile = File(requireRecordDestination().photoDir, "last_relight_params.json")
            writeAtomically(paramsFile, params.toString().toByteArray(StandardCharsets.UTF_8))
            // modified.json is removed only after both writes succeed, and the delete result is
            // ignored.
            File(requireRecordDestination().photoDir, "modified.json").delete()
            true
        }.onFailure { throwable ->
            Logger.error(
                "LmLightBridge",
                "save debug relight modified image failed: " + requireRecordDestination().photoDir.absolutePath,
                throwable,
            )
        }.getOrDefault(false)
    }

    /**
     * 优先使用记录的自定义名称生成导出文件名。
     */
    fun exportBaseName(): String {
        // Records are looked up by the string form of the destination's record id.
        val record = getDatabase().getRecord(requireRecordDestination().recordId.toString())
        // The store keeps no display names; the record's image id stands in, and a missing record
        // passes null to normalize.
        val name = record?.imageId
        return ExportNames.build(ExportStems.normalize(name))
    }

    /**
     * 解码 WebView 导出的 PNG，按需套用 creative 渲染与时间戳，并编码为不透明 JPEG。
     */
    fun encodeRelightExport(
        pngBytes: ByteArray,
        sourceSize: ImageSize?,
        creative: Pair<String?, (Bitmap) -> Bitmap>?,
        keepPng: Boolean,
        timestamp: Long?,
    ): EncodedJpeg {
        // By default the page's PNG bytes pass through unchanged. They are replaced below only
        // when the bitmap is modified or keepPng is false.
        var outputPng: ByteArray? = pngBytes
        val options = BitmapFactory.Options().apply {
            // A mutable decode is requested only when a creative render or timestamp will draw on
            // the bitmap.
            inMutable = creative != null || timestamp != null
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        var bitmap = BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.size, options)
            ?: throw IllegalArgumentException("decode exported image failed")
        val width = bitmap.width
        val height = bitmap.height
        // Without sourceSize the expected size is the bitmap's own, so the check below always
        // passes.
        val expected = sourceSize ?: ImageSize(width, height)
        // For example, a 1080x1440 PNG against a 1440x1080 source throws. Rotated output is not
        // accepted.
        if (width != expected.width || height != expected.height) {
            throw IllegalArgumentException(
                "relight PNG ${width}x$height does not match Source ${expected.width}x${expected.height}",
            )
        }
        if (creative != null) {
            // The decoder may still return an immutable bitmap. In that case a mutable ARGB_8888
            // copy replaces it, and the original is recycled at once.
            if (!bitmap.isMutable) {
                val mutableCopy = bitmap.copy(Bitmap.Config.ARGB_8888, true)
                    ?: throw IllegalStateException("create mutable relight output failed")
                bitmap.recycle()
                bitmap = mutableCopy
            }
            val span = Tracer.begin(ReapplyRelightRules.REAPPLY_RULE, EventAttributesSupplier(creative.first as String, 2))
            try {
                @Suppress("UNCHECKED_CAST")
                val rendered = (creative.second as (Bitmap) -> Bitmap).invoke(bitmap)
                if (rendered !== bitmap) {
                    bitmap.recycle()
                    bitmap = rendered
                }
                span.succeed()
            } catch (throwable: Throwable) {
                span.fail("render_failed")
                bitmap.recycle()
                throw throwable
            }
        }
        // 时间戳叠加前的 creative 结果另存一份 JPEG
        val debugJpeg = try {
            // The debug JPEG exists only when both a creative and a timestamp apply. It captures
            // the creative result before the timestamp is drawn.
            val jpeg = if (timestamp == null || creative == null) {
                null
            } else {
                ByteArrayOutputStream().use { stream ->
                    check(bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream))
                    stream.toByteArray()
                }
            }
            if (timestamp != null) {
                // The timestamp is drawn in place on the working bitmap, which relies on the
                // mutable decode or copy above.
                TimestampOverlay.drawTimestamp(activity, Canvas(bitmap), bitmap.width, bitmap.height, timestamp)
            }
            jpeg
        } catch (throwable: Throwable) {
            bitmap.recycle()
            throw throwable
        }
        // The PNG output follows three cases. With keepPng and a modified bitmap, the PNG is
        // re-encoded. With keepPng and no changes, the original bytes are kept. Without keepPng,
        // the value is null.
        if (keepPng && (creative != null || timestamp != null)) {
            outputPng = ByteArrayOutputStream().use { stream ->
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                    throw IllegalStateException("creative PNG encode failed")
                }
                stream.toByteArray()
            }
        } else if (!keepPng) {
            outputPng = null
        }
        // 带透明通道时先合成到黑色背景上
        val opaque = if (!bitmap.hasAlpha()) {
            bitmap
        } else {
            Bitmap.createBitmap(
                bitmap.width,
                bitmap.height,
                Bitmap.Config.ARGB_8888,
                false,
                bitmap.colorSpace ?: ColorSpaces2.srgbSpace,
            ).also { flattened ->
                val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
                val canvas = Canvas(flattened)
                canvas.drawColor(Color.BLACK)
                canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint)
            }
        }
        // After flattening, the original is recycled and only opaque is still owned.
        if (opaque !== bitmap) {
            bitmap.recycle()
        }
        // opaque is recycled in finally, on success too, because the JPEG bytes are already copied
        // into the array.
        try {
            val jpeg = ByteArrayOutputStream().use { stream ->
                if (!opaque.compress(Bitmap.CompressFormat.JPEG, 95, stream)) {
                    throw IllegalStateException("jpeg encode failed")
                }
                stream.toByteArray()
            }
            // Width and height appear three times. The size check passed, so the expected size
            // equals the decoded size.
            return EncodedJpeg(
                jpeg,
                width,
                height,
                expected.width,
                expected.height,
                width,
                height,
                outputPng,
                debugJpeg,
            )
        } finally {
            opaque.recycle()
        }
    }

    @JavascriptInterface
    fun onRelightClientEvent(params: String?) {
        // Unlike closeRelightPageWithPayload, a payload that fails to parse is dropped here.
        val payload = parseBridgePayload(params) ?: return
        activity.runOnUiThread {
            onClientEvent(payload)
        }
    }

    @JavascriptInterface
    fun persistAutoLightingTemplate(requestId: String?, callbackId: String?) {
        val safeCallbackId = callbackId.orEmpty()
        if (safeCallbackId.isBlank()) {
            return
        }
        if (saveDestination !is ClosePage) {
            onAutoLightingPersistenceResolved(
                safeCallbackId,
                false,
                "preset_destination_rejected",
            )
            return
        }
        ThreadPools.executeNamed(
            "polaroid.relight.auto_lighting.persist",
            AutoLightingWebTask(this, requestId, safeCallbackId, 0),
        )
    }

    @JavascriptInterface
    fun reportRelightWebDiagnostic(params: String?) {
        val payload = parseBridgePayload(params) ?: return
        // A missing type reads as an empty string and falls into the generic branch.
        when (payload.optString("type")) {
            "relight_auto_lighting_active_ready" -> Logger.debug("LmLightBridge", "relight auto lighting active: $payload")
            "relight_auto_lighting_active_failed" -> Logger.warn("LmLightBridge", "relight auto lighting active failed: $payload")
            else -> Logger.debug("LmLightBridge", "relight web diagnostic: stage=${payload.optString("stage", "unknown")}, message=${payload.optString("message", "")}")
        }
    }

    @JavascriptInterface
    fun requestRelightResetConfirmation(@Suppress("UNUSED_PARAMETER") reason: String?) {
        // reason is ignored, and the restore callback runs on the UI thread.
        activity.runOnUiThread {
            onRestoreRequest()
        }
    }

    /**
     * 保存布光结果图片。
     */
    @JavascriptInterface
    fun saveRelightWebClientImage(
        imageDataUrl: String?,
        requestId: String?,
        lightingState: String?,
        callbackId: String?,
    ) {
        // A cancelled session returns without calling onSaveResolved, so the page's callback is
        // never resolved.
        if (cancellationSignal.isCancelled()) {
            return
        }
        // A null callbackId is passed on as an empty string.
        val onSaveFinished: (Boolean, String?) -> Unit = { success, message ->
            onSaveResolved(success, callbackId.orEmpty(), message)
        }
        when (val destination = saveDestination) {
            is ClosePage -> {
                val safeImageDataUrl = imageDataUrl.orEmpty()
                val safeRequestId = requestId.orEmpty()
                // A blank lighting state is replaced with {} before it reaches the task.
                val savedStateSnapshot = lightingState.orEmpty().let { if (it.isBlank()) "{}" else it }
                ThreadPools.executeNamed(
                    THREAD_NAME_RELIGHT_SAVE,
                    ExportTask(this, safeImageDataUrl, savedStateSnapshot, safeRequestId, onSaveFinished, 0),
                )
            }

            is KeepPageMaterial -> ThreadPools.executeNamed(
                THREAD_NAME_PRESET_SAVE,
                ImageImportTask(5, this, imageDataUrl.orEmpty(), destination, onSaveFinished),
            )
        }
    }

    @JavascriptInterface
    fun syncToWeiglow(requestId: String?, payload: String?) {
        // The payload is trimmed first. A blank payload or a cancelled session is dropped without
        // notice, and the callback runs on the bridge thread, not the UI thread.
        val normalizedPayload = payload.orEmpty().trim()
        if (normalizedPayload.isBlank() || cancellationSignal.isCancelled()) {
            return
        }
        onSyncToWeiglowRequest(requestId.orEmpty(), normalizedPayload)
    }

    @JavascriptInterface
    fun trackRelightAnalytics(params: String?) {
        val payload = parseBridgePayload(params) ?: return
        // event_id is preferred, then event, then unknown.
        val eventId = payload.optString(
            "event_id",
            payload.optString("event", "unknown"),
        )
        Logger.debug("LmLightBridge", "relight analytics: $eventId")
    }

    companion object {
        private const val THREAD_NAME_RELIGHT_SAVE = "polaroid.relight.save"
        private const val THREAD_NAME_PRESET_SAVE = "polaroid.relight.preset.system_album.save"

        /**
         * 解析 `data:image/png;base64,...` 形式的图片数据。
         */
        @JvmStatic
        fun decodePngDataUrl(dataUrl: String): ByteArray {
            // The data URL is rejected if it has no comma or the comma is the first character.
            val commaIndex = dataUrl.indexOf(',')
            if (commaIndex <= 0) {
                throw IllegalArgumentException("invalid image data url")
            }
            // The header is lowercased with Locale.US, so a header such as DATA:IMAGE/PNG;BASE64
            // is accepted. Base64 decoding throws IllegalArgumentException on malformed data.
            val header = dataUrl.substring(0, commaIndex).lowercase(Locale.US)
            if (!header.startsWith("data:image/png") || !header.contains(";base64")) {
                throw IllegalArgumentException("unsupported image data url")
            }
            return Base64.decode(dataUrl.substring(commaIndex + 1), Base64.DEFAULT)
        }

        @JvmStatic
        fun parseBridgePayload(params: String?): JSONObject? {
            return runCatching {
                // A null string parses as an empty object. Invalid JSON is logged at level 5 and
                // yields null.
                JSONObject(params ?: "{}")
            }.onFailure { throwable ->
                Logger.log(5, "LmLightBridge", "ignore invalid RelightWebClient bridge payload", throwable)
            }.getOrNull()
        }

        @JvmStatic
        fun parseSaveState(state: String): JSONObject {
            return runCatching {
                // Unlike parseBridgePayload, blank or invalid input always yields an empty
                // JSONObject, never null.
                JSONObject(if (state.isBlank()) "{}" else state)
            }.onFailure { throwable ->
                Logger.log(5, "LmLightBridge", "parse relight save state failed", throwable)
            }.getOrElse { JSONObject() }
        }

        @JvmStatic
        fun readRelightSourceSize(state: JSONObject): ImageSize? {
            // The result is non-null only when both width and height are positive. A missing or
            // zero value gives null, which makes encodeRelightExport accept any decoded size.
            val size = state.optJSONObject("relightSourceSize")
            if (size != null) {
                val width = size.optInt("width", 0)
                val height = size.optInt("height", 0)
                if (width > 0 && height > 0) {
                    return ImageSize(width, height)
                }
            }
            return null
        }

        /**
         * 校验 PNG 文件签名。
         */
        @JvmStatic
        fun requireLosslessPng(bytes: ByteArray) {
            // Input shorter than eight bytes is rejected before any index is read. Otherwise the
            // first eight bytes must equal the fixed sequence exactly.
            if (bytes.size < 8 ||
                bytes[0] != (-119).toByte() ||
                bytes[1] != 80.toByte() ||
                bytes[2] != 78.toByte() ||
                bytes[3] != 71.toByte() ||
                bytes[4] != 13.toByte() ||
                bytes[5] != 10.toByte() ||
                bytes[6] != 26.toByte() ||
                bytes[7] != 10.toByte()
            ) {
                throw IllegalArgumentException("relight save requires lossless PNG bytes")
            }
        }

        @JvmStatic
        fun sha256Hex(bytes: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            // Each byte becomes two lowercase hex digits, so a SHA-256 digest gives a 64-character
            // string.
            return digest.joinToString("") { "%02x".format(it) }
        }

        /**
         * 先写临时文件再替换目标文件。
         */
        @JvmStatic
        fun writeAtomically(file: File, bytes: ByteArray) {
            val parent = file.parentFile
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw IllegalStateException("create directory failed: " + parent.absolutePath)
            }
            // The temp file sits beside the target, so the rename stays in the same directory. A
            // leftover .tmp from an earlier run is overwritten.
            val temp = File(parent, file.name + ".tmp")
            temp.writeBytes(bytes)
            // The existing target is deleted before the rename, so renameTo is never asked to
            // overwrite. If the delete or the rename fails, the temp file is removed and an
            // exception is thrown.
            if (file.exists() && !file.delete()) {
                temp.delete()
                throw IllegalStateException("replace file failed: " + file.absolutePath)
            }
            if (!temp.renameTo(file)) {
                temp.delete()
                throw IllegalStateException("move temp file failed: " + file.absolutePath)
            }
        }
    }

}
