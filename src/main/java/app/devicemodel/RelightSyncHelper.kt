/*
 * Gathers several unrelated jobs into one class whose three untyped fields, holder, store and
 * resource, mean something different for each constructor or factory. Every method casts those
 * fields to the type its own role expects, so calling a method on an instance built for another
 * role throws. The largest path turns a Web-reported JSON payload into a relight sync request:
 * prepareSync validates the payload, stages a decoded PNG render in a per-request cache directory,
 * then collects, hashes and size-checks local materials. It assembles the body from
 * buildMobileInfo, buildRelightManifest, buildRenderPack and either buildInferenceInfo or
 * buildScanContext. Other instances persist a JSON manifest and hashed object files, cache
 * preferences or an install id under a lock, choose a version offer, talk over a Flutter channel,
 * route key events, or own an EGL display, context and 1x1 pbuffer surface.
 */
package app.devicemodel

import adapters.ChannelAdapter
import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.diagnostics.RelightTaskRunner
import ai.ellalin.lumaq.diagnostics.ModelResolver
import ai.ellalin.lumaq.diagnostics.PendingKeyEvent
import ai.ellalin.lumaq.ui.settings.LumaQFeedbackActivity
import ai.ellalin.network.camera.CameraApiErrorType
import ai.ellalin.network.camera.CameraApiException
import ai.ellalin.network.camera.CameraAppVersionOffer
import ai.ellalin.network.camera.CameraFeedbackSubmissionResponse
import android.content.Context
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.os.Build
import android.os.Looper
import android.text.Selection
import android.util.AtomicFile
import android.util.Base64
import android.util.Log
import android.view.KeyEvent
import android.widget.Toast
import androidx.compose.runtime.MutableState
import bootstrap.ComponentProvider
import app.camera6.CameraModeIconManifestEntry
import app.camera6.ManifestDocument
import app.image.NativeBridgeHandler
import codec.MethodCallHandler
import codec.MessageCodec
import codec.ProtocolCodec
import channels.MessageListener
import channels.Messenger
import channels.ReplyAdapter
import channels.ReplyCallback
import codec.ResultCallback
import com.alibaba.sdk.android.push.CloudPushService
import com.alibaba.sdk.android.push.CommonCallback
import com.google.gson.Gson
import common.InferenceRuntimes
import common.SourceImages
import errors.ApiErrorHandler
import app.camera3.DeferredValueSupplier
import input.InputHostView
import input.KeyResponder
import io.flutter.embedding.engine.FlutterJNI
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.Serializable
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import keys.KeyResponse
import loader.EngineLoader
import network.ApiErrors
import org.json.JSONArray
import org.json.JSONObject
import app.prefs2.PreferenceStore
import app.push.PushBootstrap
import app.relight.ImageFile
import app.relight.RelightDebugRuntimeBundle
import relight.SourceImageFilter
import app.relight.MobileRelightSyncAsset
import app.relight.PreparedMobileRelightSync
import reporting.StatusReporter
import support.ApiCallback
import app.relight.debug.CameraApiClients
import app.relight.debug.AccountAuthService
import telemetry.EventDefinition
import telemetry.EventType
import telemetry.SampleDecision
import telemetry.SampleDecisions
import telemetry.TelemetryEvent
import threads.PoolThreadFactory
import app.util.Logger
import app.util.ThreadPools
import app.update.AppUpdateForceRecord
import app.update.StartupTask
import app.update.UpdateReminderRecord
import versioncheck.VersionOfferStore

/**
 * The class implements both the push CommonCallback and the feedback ApiCallback, so the override
 * named onSuccess is chosen by argument type: a nullable String for push registration, a
 * CameraFeedbackSubmissionResponse for feedback.
 */
class RelightSyncHelper : CommonCallback, ApiCallback<CameraFeedbackSubmissionResponse> {

    /**
     * holder must be the working directory File. A missing or zero-length file yields null, so
     * collectAssets can skip it. A present file goes through buildAsset, which still throws if
     * BitmapFactory cannot read its image bounds.
     */
    fun loadOptionalAsset(key: String, fileName: String): MobileRelightSyncAsset? {
        val file = File(holder as File, fileName).takeIf { isNonEmptyFile(it) }
        return file?.let { buildAsset(key, it, it.name, mimeTypeOf(it)) }
    }

    /**
     * 准备同步：
     * 解析 Web 上报 JSON → 收集 Android 本地素材 → 校验同源尺寸 → 组装同步请求体。
     * 失败时清理暂存目录。
     */
    fun prepareSync(payloadJson: String, requestId: String): PreparedMobileRelightSync {
        // Wrapping the parse error makes a malformed payload fail with IllegalArgumentException,
        // the same type the require checks below throw.
        val root = try {
            JSONObject(payloadJson)
        } catch (exception: Throwable) {
            throw IllegalArgumentException("同步参数无效", exception)
        }
        val sourceMode = root.requireNonBlankString("sourceMode")
        // Later steps only test for "inference", so "qr" is handled by every else branch.
        require(sourceMode == "inference" || sourceMode == "qr") { "sourceMode 只支持 inference 或 qr" }

        val state = root.requireObject("state")
        // requirePositiveInt treats a missing or unparsable value as 0 and rejects it.
        // buildRenderPack reads these same four keys again from state.
        val outputWidth = state.requirePositiveInt("outputWidth")
        val outputHeight = state.requirePositiveInt("outputHeight")
        val sourceWidth = state.requirePositiveInt("sourceWidth")
        val sourceHeight = state.requirePositiveInt("sourceHeight")
        // The directory name is the first 32 hex characters of SHA-256(requestId), so a retry with
        // the same requestId reuses and wipes the same directory. resource must be a Context here.
        val directory = File(
            (resource as Context).cacheDir,
            "mobile_relight_sync/${sha256Hex(requestId).take(32)}"
        )
        // The old directory has to go first, because mkdirs returns false for a directory that
        // already exists and the check below would then fail.
        if (directory.exists() && !directory.deleteRecursively()) {
            throw IOException("无法清理同步暂存目录")
        }
        // This check sits before the try, so a failed mkdirs throws IllegalStateException without
        // any cleanup.
        check(directory.mkdirs()) { "无法创建同步暂存目录" }

        return try {
            // The data URL is read inside the try, so a missing value still deletes the freshly
            // created directory.
            val dataUrl = root.requireNonBlankString("dataUrl")
            val renderPng: ImageFile = decodeDataUrlToPng(File(directory, "mobile_render.png"), dataUrl)
            // The decoded PNG must match the Web-reported output size exactly. For example,
            // outputWidth 1024 and outputHeight 1024 with a 1024x768 render fails here.
            require(renderPng.width == outputWidth && renderPng.height == outputHeight) { "手机渲染图尺寸与 Web 上报不一致" }

            // The render is always the first material. List order carries over to the "assets"
            // array and to the role map built below.
            val materials = mutableListOf<MobileRelightSyncAsset>(
                buildAsset("mobile_render", renderPng.file, "mobile_render.png", "image/png")
            )
            // In qr mode only the render is shipped. Local materials are neither collected nor
            // size-checked.
            if (sourceMode == "inference") {
                materials += collectAssets()
                // Only the four required roles are compared with the source size. Optional
                // roughness, metallic, f0 and depth are never compared.
                validateMaterialSizes(sourceWidth, sourceHeight, materials)
            }

            // capturedAt and webManifest are required here. Because this code is inside the try, a
            // missing value also triggers cleanup.
            val body = JSONObject()
                .put("schema", "mobile-relight-sync@1")
                .put("idempotencyKey", buildIdempotencyKey(requestId))
                .put("sourceMode", sourceMode)
                .put("capturedAt", root.requireNonBlankString("capturedAt"))
                .put("mobile", buildMobileInfo())
                .put("relightWeb", buildRelightManifest(root.requireObject("webManifest"), state))
                .put("render", buildRenderPack(state, sourceMode))
            val assetsArray = JSONArray()
            materials.forEach { assetsArray.put(it.toJson()) }
            body.put("assets", assetsArray)
            if (sourceMode == "inference") {
                body.put("inference", buildInferenceInfo())
            } else {
                // The scan context must match the frozen context of the current session.
                // buildScanContext rejects any mismatch.
                body.put("scanContext", buildScanContext(root.requireObject("compareContext")))
            }
            // associateByTo a LinkedHashMap keeps the role order of materials. If a role appeared
            // twice, the later asset would replace the earlier one in the map, while the assets
            // array would keep both.
            PreparedMobileRelightSync(
                body,
                materials.associateByTo(LinkedHashMap()) { it.role },
                directory
            )
        } catch (exception: Throwable) {
            // Any failure, including a failed require, deletes the staging directory before
            // rethrowing. On success the directory goes into the returned PreparedMobileRelightSync and is not
            // deleted here.
            directory.deleteRecursively()
            // The original exception is rethrown unchanged once the staging directory is gone.
            throw exception
        }
    }

    /** 推理模型身份 → 用 sha256(contract:modelId:revision:modelVersion) 作为指纹 */
    fun buildInferenceInfo(): JSONObject {
        // resource must be a Context. The model is looked up for the current inference runtime,
        // and a missing model fails with IllegalStateException.
        val appContext = resource as Context
        val runMode = InferenceRuntimes.current()
        val model = ModelResolver(appContext, runMode).currentModel()
            ?: error("未找到当前打光推理模型")
        // A blank modelVersion falls back to "modelId:revision"; for example, modelId m1 and
        // revision r2 give "m1:r2". The fingerprint below hashes the raw model.modelVersion, not
        // this fallback.
        val modelVersion = model.modelVersion.trim().ifEmpty { "${model.modelId}:${model.revision}" }
        return JSONObject()
            .put("modelVersion", modelVersion)
            .put(
                "contractFingerprint",
                sha256Hex("${model.contract}:${model.modelId}:${model.revision}:${model.modelVersion}")
            )
    }

    /** Web `compareContext` → scanContext，并用当前 session 校验一致性 */
    fun buildScanContext(compareContext: JSONObject): JSONObject {
        // optString returns an empty string for a missing schema, so an absent schema fails this
        // check too.
        require(compareContext.optString("schema") == "weiglow-compare-context@1") { "扫码一致性上下文版本无效" }
        // store must hold a RelightDebugRuntimeBundle or null. A null session, or one without a
        // compareContext, is rejected.
        val session = store as RelightDebugRuntimeBundle?
        val compareSet = session?.compareContext
            ?: throw IllegalArgumentException("当前扫码素材缺少可信一致性上下文")
        require(compareContext.requireNonBlankString("setCode") == compareSet.setCode) { "扫码素材编号与本地冻结上下文不一致" }
        // A missing or non-numeric presetId becomes 0 and fails the positivity check before the
        // comparison.
        val presetId = compareContext.optLong("presetId", 0L)
        require(presetId > 0L) { "presetId 必须为正整数" }
        require(presetId == compareSet.presetId) { "扫码预设 ID 与本地冻结上下文不一致" }
        require(compareContext.requireNonBlankString("presetVersion") == compareSet.presetVersion) { "扫码预设版本与本地冻结上下文不一致" }
        require(compareContext.requireNonBlankString("presetSnapshotSha256") == compareSet.presetSnapshotSha256) { "扫码预设快照与本地冻结上下文不一致" }
        // The output is built from the local frozen values. After the checks above they equal the
        // Web values, but the local object stays the source.
        return JSONObject()
            .put("setCode", compareSet.setCode)
            .put("presetId", compareSet.presetId)
            .put("presetVersion", compareSet.presetVersion)
            .put("presetSnapshotSha256", compareSet.presetSnapshotSha256)
    }

    /**
     * 扫描工作目录下的所有同源素材。
     *
     * 必选（缺一抛错）：source / base_color / normal / alpha
     *   文件名：relight_input_compressed.png(compressed) / basecolor.png / normal.png / alpha.png
     *
     * 可选（不存在则跳过）：roughness / metallic / f0 / depth
     *   f0 候选文件名：f0 → reflect → specular（按优先级取第一个存在的）
     */
    fun collectAssets(): List<MobileRelightSyncAsset> {
        // holder must be the working directory that holds the material files.
        val root = holder as File
        // The source file is whatever SourceImages.resolve picks. Its on-disk name may differ, but
        // it is uploaded under the name relight_input_compressed.png.
        val source = SourceImages.resolve(root, SourceImageFilter(1))
        // buildAsset throws IllegalArgumentException for any of these four that is missing or
        // empty, so one absent required material aborts the whole collection. prepareSync then
        // deletes its staging directory.
        val requiredAssets = mutableListOf(
            buildAsset("source", source.file, "relight_input_compressed.png", mimeTypeOf(source.file)),
            buildAsset("base_color", File(root, "basecolor.png"), "basecolor.png", mimeTypeOf(File(root, "basecolor.png"))),
            buildAsset("normal", File(root, "normal.png"), "normal.png", mimeTypeOf(File(root, "normal.png"))),
            buildAsset("alpha", File(root, "alpha.png"), "alpha.png", mimeTypeOf(File(root, "alpha.png")))
        )
        val optionalAssets = mutableListOf<MobileRelightSyncAsset>()
        loadOptionalAsset("roughness", "roughness.png")?.let { optionalAssets += it }
        loadOptionalAsset("metallic", "metallic.png")?.let { optionalAssets += it }
        // The f0 role takes the first non-empty file in this order and keeps that file's own name.
        // For example, if f0.png is empty and reflect.png and specular.png exist, reflect.png is
        // sent as role f0.
        listOf("f0.png", "reflect.png", "specular.png")
            .asSequence()
            .map { File(root, it) }
            .firstOrNull { isNonEmptyFile(it) }
            ?.let { asset -> optionalAssets += buildAsset("f0", asset, asset.name, mimeTypeOf(asset)) }
        loadOptionalAsset("depth", "depth.png")?.let { optionalAssets += it }
        // Result order is the four required roles, then roughness, metallic, f0 and depth, for
        // whichever of those exist.
        return requiredAssets + optionalAssets
    }

    /**
     * Gives the same key for the same device and requestId. The longest possible key is 8 + 80 + 1
     * + 32 = 121 characters; for example, a 100-character device id is first cut to 80.
     */
    fun buildIdempotencyKey(requestId: String): String {
        require(requestId.isNotBlank()) { "同步请求 ID 不能为空" }
        val hardwareId = CameraApiClients.deviceId().take(80)
        val requestIdentity = sha256Hex(requestId).take(32)
        return "android:$hardwareId:$requestIdentity".take(160)
    }

    /** 把 manifest 条目序列化为 JSON 并原子写入。 */
    fun saveManifest(manifest: LinkedHashMap<String, Any?>) {
        // Every manifest value must be a CameraModeIconManifestEntry, or the cast throws. resource
        // must be a Gson, and holder's b_4 must be the AtomicFile.
        val envelope = ManifestDocument(entries = manifest.values.map { it as CameraModeIconManifestEntry })
        val json = (resource as Gson).toJson(envelope)
        val bytes = json.toByteArray(StandardCharsets.UTF_8)
        val atomicFile = (holder as io.flutter.plugin.editing.a_2).b_4 as AtomicFile
        val parent = atomicFile.baseFile.parentFile
        // The parent directory must exist before AtomicFile.startWrite can create its new file.
        if (parent == null || (!parent.isDirectory && !parent.mkdirs())) throw IOException("Could not create manifest directory")
        var stream: FileOutputStream? = null
        try {
            // AtomicFile writes to a separate file, and finishWrite replaces the base file only
            // after the write completes. A failure before that leaves the previous manifest
            // readable.
            stream = atomicFile.startWrite()
            stream.write(bytes)
            atomicFile.finishWrite(stream)
        } catch (exception: Exception) {
            // stream is still null when startWrite itself threw, so there is no partial write to
            // discard.
            if (stream != null) atomicFile.failWrite(stream)
            throw IOException("Could not atomically save manifest", exception)
        }
    }

    /**
     * Lock-free fast path first, then a recheck inside a lock on resource, so the
     * SharedPreferences is loaded once and cached in store. The result is null only when holder is
     * not a Context.
     */
    fun getPreferences(): SharedPreferences? {
        (store as SharedPreferences?)?.let {
            return it
        }
        return synchronized(resource!!) {
            (store as SharedPreferences?)
                ?: (holder as Context?)?.getSharedPreferences(
                    "shared_msg_sdk",
                    Context.MODE_PRIVATE
                )
                    ?.also { store = it }
        }
    }

    /**
     * A missing file, a JSON null, a parse error or any other exception all return an empty map.
     * Callers cannot tell a read failure from an empty manifest.
     */
    fun readManifest(): Map<String, Any?> {
        return try {
            val atomicFile = (holder as io.flutter.plugin.editing.a_2).b_4 as AtomicFile
            val bytes = if (atomicFile.baseFile.isFile) atomicFile.readFully() else return emptyMap()
            val envelope = (resource as Gson).fromJson(
                String(bytes, StandardCharsets.UTF_8),
                ManifestDocument::class.java
            ) ?: return emptyMap()
            linkedMapOf<String, Any?>().apply {
                (envelope.entries ?: emptyList()).forEach { shot ->
                    val file = shot.version
                    // Entries with any blank key field are dropped. For a repeated modeId the
                    // later entry wins, but it keeps the position where that modeId was first
                    // inserted.
                    if (shot.modeId.isNotBlank() && shot.sourceUrl.isNotBlank() && file.configVersion.isNotBlank() && file.filtersVersion.isNotBlank() && shot.cacheKey.isNotBlank()) {
                        put(shot.modeId, shot)
                    }
                }
            }
        } catch (exception: Exception) {
            emptyMap()
        }
    }

    /**
     * Reads the id without the lock first, then rechecks under a lock on resource. The generator
     * function in store runs only when no non-blank id is persisted.
     */
    fun getInstallId(): String {
        (holder as PreferenceStore).preferences.getString("abtest.install_id", null)
            ?.takeUnless(String::isBlank)
            ?.let { return it }
        return synchronized(resource!!) {
            (holder as PreferenceStore).preferences.getString("abtest.install_id", null)
                ?.takeUnless(String::isBlank)
                ?: ((store as () -> String).invoke()
                    .takeUnless(String::isBlank)
                    ?: throw IllegalStateException("Generated install identity must not be blank."))
                    .also {
                        // commit writes synchronously. If it returns false the new id is not
                        // returned and an IllegalStateException is thrown.
                        check(
                            (holder as PreferenceStore).preferences.edit().putString("abtest.install_id", it).commit()
                        ) { "Failed to persist install identity." }
                    }
        }
    }

    /**
     * store must be the objects directory. Bytes go to a uniquely named temp file first, so a
     * partial write never sits under the final name.
     */
    fun storeObject(cacheKey: String, bytes: ByteArray): File {
        val directory = store as File
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Could not create object directory")
        val destination = File(directory, cacheFileName(cacheKey))
        val temporary = File(directory, "${destination.name}.tmp-${UUID.randomUUID()}")
        try {
            FileOutputStream(temporary).use { stream ->
                stream.write(bytes)
                stream.flush()
                // fd.sync forces the bytes to disk before the rename makes them visible under the
                // final name.
                stream.fd.sync()
            }
            // The length check catches a short write before the existing object is touched.
            if (!temporary.isFile || temporary.length() != bytes.size.toLong()) throw IOException("Staged object length mismatch")
            // The old file is deleted first because File.renameTo's behaviour with an existing
            // target depends on the platform. Between this delete and the rename, no object exists
            // for the key.
            if (destination.exists() && !destination.delete()) throw IOException("Could not replace object")
            if (!temporary.renameTo(destination)) throw IOException("Could not commit staged object")
            if (!destination.isFile || destination.length() != bytes.size.toLong()) throw IOException("Committed object length mismatch")
            return destination
        } catch (exception: Exception) {
            temporary.delete()
            // The temp file is removed on every failure. Non-IO exceptions are wrapped so callers
            // only see IOException.
            throw if (exception is IOException) exception else IOException("Could not store object", exception)
        }
    }

    /**
     * Any failure, including a wrong type in store, is swallowed, and delete's false result is
     * ignored.
     */
    fun deleteCachedObject(cacheKey: String) {
        runCatching { File(store as File, cacheFileName(cacheKey)).delete() }
    }

    /**
     * 拉取版本提示：强制更新写入缓存；拉取失败时回退到缓存；
     * 非强制提示在“稍后提醒”期内返回 null。
     */
    fun resolveVersionOffer(fetch: androidx.compose.runtime.snapshots.f_2<CameraAppVersionOffer?>): CameraAppVersionOffer? {
        // resource is a logging function for storage problems, and holder is the store the writes
        // go to. Read failures degrade to null and are logged.
        val logStorageEvent = resource as (String) -> Unit
        val store = holder as VersionOfferStore
        var cachedEntry = try {
            VersionOfferStore.read(StartupTask(0)) as AppUpdateForceRecord?
        } catch (exception: Exception) {
            logStorageEvent("storage_read_failed"); null
        }
        // A cached force record is kept only when its key matches "1.5.9|83", the same appVersion
        // and appBuild that buildMobileInfo reports. Otherwise the record is cleared and ignored.
        if (cachedEntry != null && cachedEntry.versionKey != "1.5.9|83") {
            try { store.write(null) } catch (exception: Exception) { logStorageEvent("storage_write_failed") }
            cachedEntry = null
        }
        // Cancellation propagates. An interrupt restores the thread's flag and becomes a
        // CancellationException. Other fetch failures fall back to the cached force offer, or
        // null.
        val remote = try {
            fetch.invoke() as CameraAppVersionOffer?
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: InterruptedException) {
            Thread.currentThread().interrupt()
            throw CancellationException("version_check_cancelled")
        } catch (exception: CameraApiException) {
            if (exception.type == CameraApiErrorType.CANCELLED) throw CancellationException("version_check_cancelled")
            return cachedEntry?.offer
        } catch (exception: Exception) {
            return cachedEntry?.offer
        }
        // A force offer is cached under this build's key and returned at once, whatever snooze
        // record exists.
        if (remote != null && remote.isForce) {
            try { store.write(AppUpdateForceRecord("1.5.9|83", remote)) } catch (exception: Exception) { logStorageEvent("storage_write_failed") }
            return remote
        }
        // Any non-force outcome clears the cached force record, even when remote is null.
        try { store.write(null) } catch (exception: Exception) { logStorageEvent("storage_write_failed") }
        if (remote != null) {
            val snooze = try {
                VersionOfferStore.read(DeferredValueSupplier(29)) as UpdateReminderRecord?
            } catch (exception: Exception) {
                logStorageEvent("storage_read_failed"); null
            }
            // this.store is a clock function. Its value is compared with snoozedAt in
            // milliseconds, because hours are multiplied by 3.6E6.
            val currentTime = (this.store as () -> Long).invoke()
            // Example: with remindLaterHours 24 the window is 86,400,000 ms. If the offer was
            // snoozed at t, it is returned again at t+90,000,000 but not at t+3,600,000. A snooze
            // for a different targetIdentifier does not hide the offer.
            if (remote.isForce || snooze == null || snooze.targetIdentifier != remote.targetIdentifier ||
                currentTime.toDouble() - snooze.snoozedAt > remote.remindLaterHours * 3.6E6
            ) {
                return remote
            }
        }
        // Reached when there is no remote offer, or when the remote offer is still inside its
        // snooze window.
        return null
    }

    /**
     * Channel role: store is the Messenger, holder is the channel name and resource is the codec.
     * The reply adapter is created only when a callback is given.
     */
    fun putValueAsync(key: String, value: Any?, callback: ResultCallback?) {
        (store as Messenger).send(
            holder as String,
            (resource as ProtocolCodec).encodeMessageCall(NativeBridgeHandler(key, value, 17)),
            callback?.let { ReplyAdapter(this, it, 1) }
        )
    }

    /**
     * Unlike putValueAsync, this sends any message encoded by the MessageCodec rather than a
     * key/value method call.
     */
    fun putAsync(message: Any?, callback: ReplyCallback?) {
        (store as Messenger).send(
            holder as String,
            (resource as MessageCodec<Any?>).encode(message),
            callback?.let { ReplyAdapter(this, it, 0) }
        )
    }

    /**
     * Passing null clears the channel handler. This and registerCallback set the handler for the
     * same channel name, so the later call replaces the earlier one.
     */
    fun registerListener(callback: MessageListener?) {
        (store as Messenger).setHandler(holder as String, callback?.let { ChannelAdapter(16, this, false, it) })
    }

    fun registerCallback(callback: MethodCallHandler?) {
        (store as Messenger).setHandler(holder as String, callback?.let { ChannelAdapter(18, this, false, it) })
    }

    /** Flutter 侧语义动作分发入口 */
    fun dispatchSemanticsAction2(action: Int, data: Any?) {
        (store as FlutterJNI).dispatchSemanticsAction(action, data)
    }

    /**
     * 重载：带 args 参数。
     */
    fun dispatchSemanticsActionWithArgs(action: Int, data: Any?, args: Serializable?) {
        (store as FlutterJNI).dispatchSemanticsAction(action, data, args)
    }

    /** 键事件入口；本类回灌给视图树的事件返回 false。 */
    fun handleKeyEvent(message: KeyEvent): Boolean {
        // store holds the events this class sent back to the view tree. Removing such an event and
        // returning false lets the view tree handle it normally instead of routing it through the
        // responders again.
        val handlers = holder as Array<KeyResponder>
        val wasRedispatched = (store as HashSet<KeyEvent>).remove(message)
        if (wasRedispatched) return false
        if (handlers.isNotEmpty()) {
            // Every responder gets its own KeyResponse, but all of them share one PendingKeyEvent.
            // The method claims the event by returning true before any responder answers.
            val responseCallback = PendingKeyEvent(this, message)
            for (handler in handlers) {
                val response = KeyResponse()
                response.callback = responseCallback
                response.handled = false
                handler.handleEvent(message, response)
            }
            return true
        }
        // With no responders, the event goes straight to the text input path.
        dispatchKeyToInput(message)
        return true
    }

    /** 先交给当前输入连接处理；未处理的事件回灌到根视图。 */
    fun dispatchKeyToInput(message: KeyEvent) {
        val pressedKeyEvents = store as HashSet<KeyEvent>
        // resource is the input host view. When it is null the event is dropped, yet
        // handleKeyEvent still returns true.
        val inputView = resource as InputHostView? ?: return
        val inputMethodManager = inputView.textInput
        val isAcceptingText = inputMethodManager.imm.isAcceptingText

        var isHandled = false
        // Editing is only attempted while the input method accepts text and a connection exists.
        // Otherwise the event goes to the root view.
        if (isAcceptingText) {
            val inputConnection = inputMethodManager.lastInputConnection
            if (inputConnection != null) {
                val statefulInputConnection = inputConnection.editable
                // Only key-down events are handled here. Key-up events always fall through to the
                // root view.
                if (message.action == KeyEvent.ACTION_DOWN) {
                    when (message.keyCode) {
                        KeyEvent.KEYCODE_DPAD_LEFT -> {
                            isHandled = inputConnection.handleHorizontalMovement(true, message.isShiftPressed)
                        }

                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            isHandled = inputConnection.handleHorizontalMovement(false, message.isShiftPressed)
                        }

                        KeyEvent.KEYCODE_DPAD_UP -> {
                            isHandled = inputConnection.handleVerticalMovement(true, message.isShiftPressed)
                        }

                        KeyEvent.KEYCODE_DPAD_DOWN -> {
                            isHandled = inputConnection.handleVerticalMovement(false, message.isShiftPressed)
                        }

                        else -> {
                            // 非多行输入时回车执行输入法动作，否则按普通字符插入
                            if ((message.keyCode == KeyEvent.KEYCODE_ENTER || message.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) &&
                                (inputConnection.editorInfo.inputType and 0x20000) == 0
                            ) {
                                val imeAction = inputConnection.editorInfo.imeOptions and 0xff
                                // The action code comes from the low eight bits of imeOptions.
                                // Enter is consumed even if the action does nothing.
                                inputConnection.performEditorAction(imeAction)
                                isHandled = true
                            } else {
                                val textUntilCursor = statefulInputConnection
                                val selectionStart = Selection.getSelectionStart(textUntilCursor)
                                val selectionEnd = Selection.getSelectionEnd(textUntilCursor)
                                val character = message.unicodeChar
                                // A negative start or end means there is no selection, and
                                // unicodeChar is 0 for keys with no printable character. Either
                                // case leaves the event unhandled.
                                if (selectionStart >= 0 && selectionEnd >= 0 && character != 0) {
                                    // Orders a reversed selection. For example, selection 5..2
                                    // deletes 2..5, inserts at 2 and leaves the cursor at 3.
                                    val newSelectionStart = Math.min(selectionStart, selectionEnd)
                                    val newSelectionEnd = Math.max(selectionStart, selectionEnd)

                                    // The batch groups the delete, insert and selection change so
                                    // the input method sees a single update.
                                    inputConnection.beginBatchEdit()
                                    if (newSelectionStart != newSelectionEnd) {
                                        textUntilCursor.delete(newSelectionStart, newSelectionEnd)
                                    }
                                    textUntilCursor.insert(
                                        newSelectionStart,
                                        Character.toString(character.toChar())
                                    )
                                    inputConnection.setSelection(
                                        newSelectionStart + 1,
                                        newSelectionStart + 1
                                    )
                                    inputConnection.endBatchEdit()
                                    isHandled = true
                                }
                            }
                        }
                    }
                }
            }
        }

        if (!isHandled) {
            // The event is marked before it is dispatched, so when it comes back into
            // handleKeyEvent it is recognised and returns false. If it is still in the set
            // afterwards, it never came back, and removing it keeps the set from growing.
            pressedKeyEvents.add(message)
            inputView.rootView.dispatchKeyEvent(message)
            if (pressedKeyEvents.remove(message)) {
                Log.w(
                    "KeyboardManager",
                    "A redispatched key event was consumed before reaching KeyboardManager"
                )
            }
        }
    }

    companion object {
        /**
         * Built on the first read and reused after. holder is the EngineLoader, store is the
         * ComponentProvider and resource is the executor shared with the loader.
         */
        var pooledInstance: RelightSyncHelper? = null
            get() {
                if (field == null) {
                    val components = ComponentProvider(2)
                    val threadFactory = PoolThreadFactory()
                    threadFactory.threadCount = 0
                    val executor = Executors.newCachedThreadPool(threadFactory)
                    val flutterJni = FlutterJNI()
                    val engineLoader = EngineLoader()
                    engineLoader.initialized = false
                    engineLoader.started = false
                    engineLoader.flutterJni = flutterJni
                    engineLoader.executorService = executor
                    val helper = RelightSyncHelper()
                    helper.holder = engineLoader
                    helper.store = components
                    helper.resource = executor
                    field = helper
                }
                return field
            }

        @JvmField
        var instance: RelightSyncHelper? = null

        /** This device's brand and model, as detectDevice read them. */
        @JvmStatic
        fun deviceBrandAndModel(): Pair<String, String> {
            // getInstance fills the instance before returning, so the non-null assertion holds
            // whenever detectDevice succeeds.
            val device = getInstance()!!
            return device.holder as String to device.store as String
        }

        /**
         * A resolved operation position (app.selrodex.PositionResolveTask, from a cache or the
         * network): logs the request span with its source and cache result, and gives the state at
         * [at] as the outcome to post (holder kind 11).
         */
        @JvmStatic
        fun createTextInput(
            span: diagnostics.TraceSpan,
            key: app.selrodex.CacheKey,
            entry: app.selrodex.CacheEntry,
            source: String,
            cacheResult: String,
            at: Instant,
        ): io.flutter.plugin.editing.a_2 {
            // The state at the given instant is both logged with the span and wrapped in the
            // returned value.
            val state = entry.result.stateAt(at)
            span.complete(app.selrodex.PositionResultLogSupplier(key, source, cacheResult, entry.result, state))
            return io.flutter.plugin.editing.a_2(state, 11)
        }

        @JvmStatic
        @Synchronized
        fun getInstance(): RelightSyncHelper? {
            // Both methods are synchronized on the companion, so detectDevice runs once even when
            // several threads ask first.
            if (instance == null) {
                initInstance()
            }
            return instance
        }

        @JvmStatic
        @Synchronized
        fun initInstance() {
            if (instance == null) {
                instance = detectDevice()
            }
        }

        @JvmStatic
        fun detectDevice(): RelightSyncHelper {
            val brand = Build.BRAND?.trim().orEmpty()
            // Only these brands map to a marketing-name system property. Any other brand skips the
            // reflection and gets an empty marketing name.
            val propertyKey = when {
                brand.equals("HONOR", ignoreCase = true) ||
                    brand.equals("HUAWEI", ignoreCase = true) -> "ro.config.marketing_name"
                brand.equals("OPPO", ignoreCase = true) -> "ro.vendor.oplus.market.name"
                brand.equals("vivo", ignoreCase = true) -> "ro.vivo.market.name"
                brand.equals("Xiaomi", ignoreCase = true) ||
                    brand.equals("Redmi", ignoreCase = true) -> "ro.product.marketname"
                else -> ""
            }
            val marketingName = if (propertyKey.isNotEmpty()) {
                // SystemProperties is not public API, so it is reached by reflection. Reflection
                // or runtime failures are logged and give an empty string.
                try {
                    (Class.forName("android.os.SystemProperties")
                        .getMethod("get", String::class.java)
                        .invoke(null, propertyKey) as? String)
                        ?.trim()
                        .orEmpty()
                } catch (exception: ReflectiveOperationException) {
                    Logger.log(5, "DeviceInfo", "readSystemProperty: failed, key=$propertyKey", exception)
                    ""
                } catch (exception: RuntimeException) {
                    Logger.log(5, "DeviceInfo", "readSystemProperty: failed, key=$propertyKey", exception)
                    ""
                }
            } else {
                ""
            }
            val model = Build.MODEL

            val result = RelightSyncHelper()
            result.holder = brand.trim()
            result.store = model?.trim().orEmpty()
            result.resource = marketingName.trim()
            return result
        }

        @JvmStatic
        fun recordEvent(
            reporter: StatusReporter,
            type: EventType,
            definition: EventDefinition,
            source: String,
            detail: String,
            instant: Instant
        ): io.flutter.plugin.editing.a_2 {
            val sampling = definition.sampling
            // Sampling runs only when the limit is positive; otherwise the decision is SKIPPED.
            // The event is recorded with its decision either way.
            val decision: SampleDecision = if (sampling.limit > 0) sampling.sample(instant) else SampleDecisions.SKIPPED
            reporter.record(TelemetryEvent(type, source, detail, sampling, decision))
            return io.flutter.plugin.editing.a_2(decision, 11)
        }

        @JvmStatic
        fun setUpEgl(target: RelightSyncHelper) {
            // With no shared context, the new context shares no GL objects with other contexts.
            val sharedContext = EGL14.EGL_NO_CONTEXT
            target.holder = EGL14.eglGetDisplay(0)
            if (target.holder == EGL14.EGL_NO_DISPLAY) {
                throw RuntimeException("Unable to get EGL14 display")
            }
            // eglInitialize writes the major version into version[0] and the minor version into
            // version[1].
            val version = IntArray(2)
            if (!EGL14.eglInitialize(target.holder as EGLDisplay, version, 0, version, 1)) {
                throw RuntimeException("Unable to initialize EGL14")
            }
            // RGBA 各 8 位、可渲染 ES 上下文、pbuffer 表面
            val configAttributes = intArrayOf(12324, 8, 12323, 8, 12322, 8, 12321, 8, 12352, 68, 12339, 1, 12344)
            val configs = arrayOfNulls<EGLConfig>(1)
            val configCount = IntArray(1)
            // Only one config is requested. If none match, configs[0] stays null and the next line
            // throws.
            EGL14.eglChooseConfig(target.holder as EGLDisplay, configAttributes, 0, configs, 0, 1, configCount, 0)
            val config = configs[0] ?: throw RuntimeException("Unable to find a suitable EGLConfig")
            // 客户端版本 3
            val contextAttributes = intArrayOf(12440, 3, 12344)
            // The display, context and surface go into holder, store and resource, the layout that
            // makeCurrent and release read.
            target.store = EGL14.eglCreateContext(target.holder as EGLDisplay, config, sharedContext, contextAttributes, 0)
            if (target.store == EGL14.EGL_NO_CONTEXT) {
                throw RuntimeException("Failed to create EGL context")
            }
            // 1x1 的 pbuffer
            val surfaceAttributes = intArrayOf(12375, 1, 12374, 1, 12344)
            target.resource = EGL14.eglCreatePbufferSurface(target.holder as EGLDisplay, config, surfaceAttributes, 0)
            if (target.resource == EGL14.EGL_NO_SURFACE) {
                throw RuntimeException("Failed to create pbuffer surface")
            }
        }

        /** Web `webManifest` + `state` → relightWeb 对象 */
        @JvmStatic
        fun buildRelightManifest(webManifest: JSONObject, state: JSONObject): JSONObject {
            val renderPack = webManifest.requireObject("renderPack")
            // When runtimePackages is absent, a single entry is built from renderPack's id and
            // version.
            val runtimePackages = webManifest.optJSONArray("runtimePackages") ?: JSONArray().put(
                JSONObject()
                    .put("id", renderPack.requireNonBlankString("id"))
                    .put("version", renderPack.requireNonBlankString("version"))
            )
            return JSONObject()
                .put("manifestSchema", webManifest.requireNonBlankString("schema"))
                .put("clientVersion", webManifest.requireNonBlankString("clientVersion"))
                .put("buildTime", webManifest.requireNonBlankString("buildTime"))
                .put(
                    "commitId",
                    webManifest.optString("commitId").trim()
                        .ifEmpty { webManifest.requireNonBlankString("gitCommit") }
                )
                .put("buildId", webManifest.optString("buildId").trim().takeIf(String::isNotEmpty))
                .put("runtimePackages", JSONArray(runtimePackages.toString()))
                .put(
                    "renderPack",
                    JSONObject()
                        .put("id", renderPack.requireNonBlankString("id"))
                        .put("version", renderPack.requireNonBlankString("version"))
                )
                .apply {
                    // rendererMode is added only when state.diagnostics holds a non-blank value.
                    state.optJSONObject("diagnostics")
                        ?.optString("rendererMode")
                        ?.trim()
                        ?.takeIf(String::isNotEmpty)
                        ?.let { put("rendererMode", it) }
                }
        }

        /** Web `state` 字段 → render 子对象 */
        @JvmStatic
        fun buildRenderPack(state: JSONObject, sourceMode: String): JSONObject = JSONObject()
            .put("paramsSchema", state.requireNonBlankString("paramsSchema"))
            .put("sourceWidth", state.requirePositiveInt("sourceWidth"))
            .put("sourceHeight", state.requirePositiveInt("sourceHeight"))
            .put("outputWidth", state.requirePositiveInt("outputWidth"))
            .put("outputHeight", state.requirePositiveInt("outputHeight"))
            .put("blendMode", state.requireNonBlankString("blendMode"))
            .also { body ->
                val params = state.optJSONObject("params")
                // Inference mode must carry params, while qr mode includes them only if present.
                if (sourceMode == "inference") {
                    requireNotNull(params) { "缺少推理渲染参数" }
                    body.put("params", params)
                } else if (params != null) {
                    body.put("params", params)
                }
            }

        @JvmStatic
        fun JSONObject.requireObject(key: String): JSONObject =
            requireNotNull(optJSONObject(key)) { "缺少 $key" }

        @JvmStatic
        fun JSONObject.requirePositiveInt(key: String): Int =
            optInt(key, 0).also {
                require(it > 0) { "$key 必须为正整数" }
            }

        @JvmStatic
        fun JSONObject.requireNonBlankString(key: String): String =
            optString(key).trim().also {
                require(it.isNotEmpty()) { "缺少 $key" }
            }

        @JvmStatic
        fun validateMaterialSizes(sourceWidth: Int, sourceHeight: Int, materials: List<MobileRelightSyncAsset>) {
            // If a role appeared twice, the last asset for that role is the one checked.
            val materialsByKey = materials.associateBy { it.role }
            listOf("source", "base_color", "normal", "alpha").forEach { key ->
                val material = requireNotNull(materialsByKey[key]) { "缺少必选素材 $key" }
                // Sizes must match exactly. For example, a 2048x1536 normal map against a 1024x768
                // source fails.
                require(material.width == sourceWidth && material.height == sourceHeight) { "$key 尺寸与 Web Source 不一致" }
            }
        }

        /**
         * Gives 64 lowercase hex characters. The same digest-and-format steps appear in buildAsset
         * and cacheFileName.
         */
        @JvmStatic
        fun sha256Hex(text: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(text.toByteArray(Charsets.UTF_8))
                .joinToString("") { byte ->
                    "%02x".format(byte)
                }

        @JvmStatic
        fun isNonEmptyFile(file: File): Boolean =
            file.isFile && file.length() > 0L

        @JvmStatic
        fun buildAsset(key: String, file: File, targetFileName: String, mediaType: String): MobileRelightSyncAsset {
            // The image size is read before hashing, so a file BitmapFactory cannot read fails
            // before its bytes are streamed.
            require(isNonEmptyFile(file)) { "同步素材不存在: $targetFileName" }
            val size = readImageSize(file)
            val digest = MessageDigest.getInstance("SHA-256")
            // The file is hashed in 8 KB chunks, so large images are never held whole in memory.
            BufferedInputStream(FileInputStream(file), 8192).use { stream ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
            return MobileRelightSyncAsset(key, targetFileName, mediaType, file, size.first, size.second, sha256)
        }

        /**
         * data url → PNG 文件
         */
        @JvmStatic
        internal fun decodeDataUrlToPng(output: File, dataUrl: String): ImageFile {
            // The comma must come after at least one header character. The header is lowercased,
            // so an uppercase prefix is accepted.
            val comma = dataUrl.indexOf(',').takeIf { it > 0 }
                ?: throw IllegalArgumentException("手机渲染图 data URL 无效")
            val header = dataUrl.substring(0, comma).lowercase(Locale.US)
            require(header.startsWith("data:image/png") && ";base64" in header) { "手机渲染图必须为 base64 PNG" }
            val encoded = dataUrl.substring(comma + 1)
            // The encoded length is capped before decoding, which bounds the memory the decode can
            // take.
            require(encoded.length <= 178956986L) { "手机渲染图超过大小限制" }
            val bytes = try {
                // Base64 decoding failures are rethrown as IllegalArgumentException with a
                // readable message.
                Base64.decode(encoded, Base64.DEFAULT)
            } catch (exception: Throwable) {
                throw IllegalArgumentException("手机渲染图 base64 无效", exception)
            }
            // Empty output is rejected, and so is output above the decoded size cap.
            require(bytes.isNotEmpty() && bytes.size <= 134217728L) { "手机渲染图超过大小限制" }
            // The bytes are written before any image check. If readImageSize then rejects them,
            // the file remains until prepareSync deletes the staging directory.
            FileOutputStream(output).use { stream ->
                stream.write(bytes)
                stream.flush()
            }
            val size = readImageSize(output)
            return ImageFile(output, size.first, size.second)
        }

        /**
         * The extension is matched case-insensitively. Any other extension, or none, falls back to
         * image/png; for example, depth.exr reports image/png.
         */
        @JvmStatic
        fun mimeTypeOf(file: File): String =
            when (file.extension.lowercase(Locale.US)) {
                "jpg", "jpeg" -> "image/jpeg"
                "webp" -> "image/webp"
                "tif", "tiff" -> "image/tiff"
                else -> "image/png"
            }

        @JvmStatic
        fun readImageSize(file: File): Pair<Int, Int> {
            // inJustDecodeBounds reads only the header, so no pixels are allocated. A file
            // BitmapFactory cannot read leaves the sizes non-positive, and the require rejects it.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, options)
            require(options.outWidth > 0 && options.outHeight > 0) { "无法读取图片尺寸: ${file.name}" }
            return options.outWidth to options.outHeight
        }

        /** Android 本机的设备与应用元数据 */
        @JvmStatic
        fun buildMobileInfo(): JSONObject {
            // Manufacturer, model and marketing name come from DeviceIdentity. A blank release
            // string is replaced with Build.UNKNOWN.
            val identity = DeviceIdentity.current()
            return JSONObject()
                .put("platform", "android")
                .put("manufacturer", identity.manufacturer)
                .put("model", identity.model)
                .put("marketingName", identity.marketingName)
                .put("osName", "Android")
                .put("osVersion", Build.VERSION.RELEASE?.trim().orEmpty().ifEmpty { Build.UNKNOWN })
                .put("osApiLevel", Build.VERSION.SDK_INT)
                .put("appVersion", "1.5.9")
                .put("appBuild", 83.toString())
                .put("buildEnvironment", "release")
        }

        /**
         * Any cache key becomes a fixed 64-hex-character name plus ".img". storeObject and
         * deleteCachedObject both use this, so they always agree on the file name.
         */
        @JvmStatic
        fun cacheFileName(cacheKey: String): String =
            MessageDigest.getInstance("SHA-256").digest(cacheKey.toByteArray(StandardCharsets.UTF_8))
                .joinToString("") { "%02x".format(it) } + ".img"
    }

    /**
     * These three fields change meaning with how the instance was built. Each method's casts show
     * which layout it expects.
     */
    @JvmField var holder: Any? = null
    @JvmField var store: Any? = null
    @JvmField var resource: Any? = null

    /** Event id, trigger and properties when the instance carries an H5 analytics event. */
    @JvmField var identifier: Any? = null
    @JvmField var trigger: Any? = null
    @JvmField var properties: Any? = null

    /**
     * Channel layout used by putValueAsync, putAsync and the two register methods.
     */
    constructor(messenger: Messenger, name: String, codec: Any?) {
        store = messenger
        holder = name
        resource = codec
    }

    /**
     * Generic layout that simply assigns the three values in order.
     */
    constructor(token: Any?, requester: Any?, executor: Any?) {
        holder = token
        store = requester
        resource = executor
    }

    /**
     * Storage layout: holder wraps manifest.json, whose b_4 readManifest and saveManifest read.
     * store is the objects directory used by storeObject, and resource is the Gson instance.
     */
    constructor(environmentRoot: File) {
        val manifestStore = io.flutter.plugin.editing.a_2(File(environmentRoot, "manifest.json"))
        holder = manifestStore
        store = File(environmentRoot, "objects")
        resource = Gson()
    }

    /**
     * Mode 8 starts with EGL's empty handles, which release treats as nothing to free and setUpEgl
     * overwrites. Any other mode only puts an empty ConcurrentLinkedQueue in holder.
     */
    constructor(mode: Int) {
        when (mode) {
            8 -> {
                holder = EGL14.EGL_NO_DISPLAY
                store = EGL14.EGL_NO_CONTEXT
                resource = EGL14.EGL_NO_SURFACE
            }

            else -> holder = ConcurrentLinkedQueue<Any?>()
        }
    }

    constructor()

    /**
     * The MutableState in resource is set to false before anything else. An error counts as
     * handled, with no toast, when recovery succeeds or ApiErrorHandler.handle returns true;
     * handle runs only if recovery was skipped or failed.
     */
    override fun onError(exception: CameraApiException) {
        (resource as MutableState<Boolean>).value = false
        val context = holder as Context
        if ((if (ApiErrors.isRecoverable(exception) || exception.type == CameraApiErrorType.UNKNOWN) ApiErrorHandler.recover(context) else false) ||
            ApiErrorHandler.handle(context, exception, true)
        ) return
        Toast.makeText(
            context,
            (store as AccountAuthService).errorMessage(exception, R.string.settings_feedback_submit_failed),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Both push flags are reset to false before the failure is reported.
     */
    override fun onFailed(errorCode: String?, errorMessage: String?) {
        PushBootstrap.registrationRequested.set(false)
        PushBootstrap.sdkRegistered.set(false)
        (holder as StatusReporter).reportFailure("push_registration_failed")
    }

    /**
     * After recording success and syncing the device, the task runs on the main thread: directly
     * if already there, otherwise by posting it.
     */
    override fun onSuccess(response: String?) {
        PushBootstrap.sdkRegistered.set(true)
        (holder as StatusReporter).reportSuccess()
        Logger.info("AliyunPushBootstrap", "register: sdkSucceeded=true")
        val context = store as Context
        PushBootstrap.syncDevice(context, resource as CloudPushService, false)
        val task = RelightTaskRunner(context, 3)
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run()
            return
        }
        ThreadPools.postToMain(task)
    }

    /**
     * The display check makes release a no-op on an instance that was never set up. Resetting the
     * fields afterwards keeps repeated calls harmless.
     */
    fun release() {
        if (holder != EGL14.EGL_NO_DISPLAY) {
            val display = holder as EGLDisplay
            // The context and surface are unbound from this thread before they are destroyed.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            EGL14.eglDestroySurface(display, resource as EGLSurface)
            EGL14.eglDestroyContext(display, store as EGLContext)
            EGL14.eglReleaseThread()
            EGL14.eglTerminate(display)
        }
        holder = EGL14.EGL_NO_DISPLAY
        store = EGL14.EGL_NO_CONTEXT
        resource = EGL14.EGL_NO_SURFACE
    }

    /**
     * Shows the success toast, then finishes the screen only when the context is a
     * LumaQFeedbackActivity.
     */
    override fun onSuccess(value: CameraFeedbackSubmissionResponse) {
        val context = holder as Context
        Toast.makeText(context, R.string.settings_feedback_submitted, Toast.LENGTH_SHORT).show()
        (context as? LumaQFeedbackActivity)?.finish()
    }

    /** 把 pbuffer 表面和上下文设为当前 */
    fun makeCurrent() {
        // Needs setUpEgl to have filled the fields first. The pbuffer serves as both the draw and
        // the read surface.
        val display = holder as EGLDisplay
        val surface = resource as EGLSurface
        if (!EGL14.eglMakeCurrent(display, surface, surface, store as EGLContext)) {
            throw RuntimeException("eglMakeCurrent failed")
        }
    }
}
