/*
 * Runs one of five deferred jobs, chosen by an integer id, with two untyped arguments that each
 * branch casts to the types it needs. The jobs are: clearing album records or temporary caches,
 * fetching the legal-policy document, importing a relight debug package from QR text, asking for
 * camera permission, and returning a gallery selection to its caller. The import branch does most
 * of the work. It validates the QR envelope and package URL, downloads and checks the package
 * manifest, and stages the files in a fresh directory. It then hands that directory to the store
 * for installation and reads the installed entry back.
 */
package app.relight.debug

import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.pelnerex.PelneRexGalleryActivity
import ai.ellalin.lumaq.ui.settings.LumaQRelightDebugImportActivity
import ai.ellalin.network.camera.CameraApiClient
import ai.ellalin.network.camera.CameraApiEndpoints
import ai.ellalin.network.camera.CameraApiException
import ai.ellalin.network.camera.CameraLegalPoliciesResponse
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.analytics.RelightMaterialQnnRunner
import analytics.sls.FlagHolder
import analytics.sls.SlsUploader
import app.filter.SessionUtil
import pelnerex.gallery.GalleryUiState
import app.relight.CompareContextParseResult
import app.relight.RelightDebugLocalEntry
import app.relight.RelightDebugParsedPackage
import app.relight.RelightDebugStore
import app.relight.RelightStore
import app.relight.RemoteFile
import app.util.Logger
import app.lumaq.support.LumaUtils
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlin.io.copyTo
import kotlin.io.deleteRecursively
import kotlin.io.readText

/**
 * Invokable as a suspend function of a CoroutineScope. The scope is not used by any branch. The
 * result type depends on taskId: Boolean, PolicyRequestResult, RelightDebugLocalEntry, or Unit for
 * the last two jobs.
 */
class SuspendTask(
    private val taskId: Int,
    private val first: Any?,
    private val second: Any?,
) : suspend (CoroutineScope) -> Any? {
    /**
     * Any id other than 0 to 3 falls through to finishWithSelection. Arguments of the wrong type
     * fail with ClassCastException at the cast, before any work starts.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? = when (taskId) {
        0 -> cleanupCaches(first as CacheBackupRepository, second as CacheCategory)
        1 -> requestPolicies(
            first as CameraApiClient,
            second as Context,
        )
        2 -> importRelightQr(
            first as LumaQRelightDebugImportActivity,
            second as String,
        )
        3 -> requestCameraPermission(
            first as ManagedActivityResultLauncher<String, Boolean>,
            second as MutableState<Boolean>,
        )
        else -> finishWithSelection(
            first as PelneRexGalleryActivity,
            second as State<GalleryUiState>,
        )
    }

    /**
     * Returns true only when the chosen category ended up fully cleared. Each branch decides that
     * in its own way.
     */
    private fun cleanupCaches(storage: CacheBackupRepository, category: CacheCategory): Boolean {
        return when (category) {
            CacheCategory.APP_ALBUM -> {
                val store = storage.store
                for (record in store.listAccountRecords()) {
                    store.deleteRecord(record.id)
                }
                SessionUtil.invalidate()
                // Success is judged by listing the records again after deletion, not by the
                // individual delete calls.
                store.listAccountRecords().isEmpty()
            }
            CacheCategory.TEMPORARY -> {
                val context = storage.appContext
                var success = false
                // Pending analytics are uploaded first; a failure or timeout counts as not cleared.
                try {
                    // The uploader's flag is read under its own monitor and passed to flush. The
                    // outcome is the flag on the FlagHolder that the flush future yields within 95
                    // seconds.
                    val uploader = RelightMaterialQnnRunner.getInstance(context).lock as SlsUploader
                    val flagHolder = uploader.state
                    val flag = synchronized(flagHolder) { flagHolder.enabled }
                    success = (uploader.flush(flag)
                        .get(95, TimeUnit.SECONDS) as FlagHolder)
                        .enabled
                } catch (ignored: Exception) {
                }
                // Duplicate directories are visited once, by absolute path, so the same folder is
                // not cleared twice. A missing directory or one that cannot be listed counts as
                // cleared, because allDeleted stays true.
                for (dir in storage.getCacheDirectories().distinctBy { it.absolutePath }) {
                    var allDeleted = true
                    val children = if (dir.exists()) dir.listFiles() else null
                    if (children != null) {
                        for (child in children) {
                            // The analytics outbox in the cache dir is kept.
                            if (dir == context.cacheDir && child.name == "sls_analytics") continue
                            if (!CacheBackupRepository.deleteRecursively(child)) {
                                allDeleted = false
                            }
                        }
                    }
                    // A failed deletion in any directory forces false. Otherwise the result stays
                    // whatever the analytics flush produced.
                    if (!allDeleted) {
                        success = false
                    }
                }
                success
            }
        }
    }

    private suspend fun requestPolicies(client: CameraApiClient, context: Context): PolicyRequestResult {
        // Only CameraApiException is turned into a failed result. Any other exception propagates
        // to the caller.
        val result = try {
            val data = client.executeEnvelope(
                CameraApiEndpoints.aboutLumaQPolicies(CameraApiClients.getEndpointParam(context)),
                CameraLegalPoliciesResponse::class.java,
            )
            PolicyRequestResult(succeeded = true, responseText = data.toString(), failure = null)
        } catch (error: CameraApiException) {
            Logger.log(
                Log.WARN,
                "LumaQProtocolPolicyDebug",
                "requestPolicies: failed.",
                error,
            )
            // On failure the response text is the exception message, or an empty string when it
            // has none.
            PolicyRequestResult(succeeded = false, responseText = error.message.orEmpty(), failure = error)
        }
        return result
    }

    private suspend fun importRelightQr(
        activity: LumaQRelightDebugImportActivity,
        rawQrText: String,
    ): RelightDebugLocalEntry {
        val codec = activity.importStorage
        val progress: (String) -> Unit = { status -> activity.onImportProgress(status) }
        val context = activity.applicationContext

        // The QR text must be a JSON object with the exact schema tag. Otherwise JSONObject or
        // require throws, and nothing is downloaded or written.
        val envelope = JSONObject(rawQrText.trim())
        require(envelope.optString("schema") == "lumaq-relight-debug-qr@3") { "不是受支持的微光调试二维码" }
        val setCode = RelightDebugStore.requireNonBlankString(envelope, "setCode")
        // setCode later becomes part of the URL path and of directory names under the cache root,
        // so it must pass the path-segment check first.
        require(RelightDebugStore.isSafePathSegment(setCode)) { "素材编号包含不安全字符" }
        val packageUrl = RelightDebugStore.requireNonBlankString(envelope, "packageUrl")
        val uri = try {
            URI(packageUrl)
        } catch (error: Throwable) {
            throw IllegalArgumentException("package 地址无效", error)
        }
        // For setCode A1 the only accepted path is the fixed prefix ending in
        // /consistency-package/A1. The URL must also use https and an allowed host, and carry no
        // user info and no query string.
        val expectedPath = "/api/knowledge/lighting-lab/relight-debug/consistency-package/$setCode"
        require(
            uri.scheme == "https" &&
                uri.host?.lowercase() in RelightDebugStore.allowedHosts &&
                uri.rawUserInfo == null &&
                uri.rawQuery == null &&
                uri.path == expectedPath,
        ) { "package 地址不安全" }
        progress(
            context.getString(R.string.relight_debug_import_fetching_manifest),
        )
        val connection = RelightStore.openConnection(packageUrl)
        val body = try {
            val code = connection.responseCode
            // A non-2xx status aborts the import with the store's error text. The finally block
            // still disconnects.
            if (code !in 200..299) throw IllegalStateException(RelightStore.readErrorMessage(code, connection))
            val expected = connection.contentLengthLong
            // 4_194_304 bytes is 4 MiB. An unknown length is reported as -1 and passes here, so
            // the loop below enforces the same cap while reading.
            require(expected <= 4_194_304L) { "响应大小超限" }
            var total = 0L
            connection.inputStream.use { input ->
                ByteArrayOutputStream().use { buffer ->
                    val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(chunk)
                        if (read < 0) break
                        total += read
                        require(total <= 4_194_304L) { "响应大小超限" }
                        buffer.write(chunk, 0, read)
                    }
                    buffer.toByteArray()
                }
            }
        } finally {
            connection.disconnect()
        }
        // An empty body is rejected along with an oversized one.
        require(body.size.toLong() in 1..4_194_304L) { "package 文件大小超限" }
        val root = JSONObject(String(body, Charsets.UTF_8))
        // A missing code reads as -1 and is treated as a failure, the same as any value other than
        // 200.
        if (root.optInt("code", -1) != 200) {
            throw IllegalArgumentException(root.optString("message", "服务端返回失败"))
        }
        val data = root.optJSONObject("data") ?: throw IllegalArgumentException("package.data 缺失")
        require(data.optString("setCode") == setCode) { "setCode 不一致" }
        val materialJson = data.optJSONObject("material") ?: throw IllegalArgumentException("缺少素材 manifest")
        require(materialJson.optString("schema") == "lumaq-relight-material-manifest@2") { "素材 manifest 版本不受支持" }
        val materialId = RelightDebugStore.requireNonBlankString(materialJson, "materialId")
        // The manifest's materialId must equal the setCode the QR named, so one package cannot
        // install itself under another code.
        require(materialId == setCode && RelightDebugStore.isSafePathSegment(materialId)) { "素材编号不一致" }
        val filesJson = materialJson.optJSONArray("files") ?: throw IllegalArgumentException("素材文件列表为空")
        val files = buildList {
            for (index in 0 until filesJson.length()) {
                val item = filesJson.optJSONObject(index) ?: throw IllegalArgumentException("素材文件项无效")
                val size = item.optLong("size", -1)
                // 536_870_912 bytes is 512 MiB per file. A missing size reads as -1 and is
                // rejected.
                require(size in 1..536_870_912L) { "素材文件大小超限" }
                val authorization = RelightDebugStore.requireNonBlankString(item, "authorization")
                require(authorization == "signed-url") { "素材地址授权方式无效" }
                val downloadUrl = RelightDebugStore.requireNonBlankString(item, "downloadUrl")
                RelightDebugStore.verifyOssSignedUrl(downloadUrl)
                val etag = RelightDebugStore.normalizeKey(
                    RelightDebugStore.requireNonBlankString(item, "etag"),
                )
                // The etag is normalized before it is matched, and that normalized form is what
                // the reuse check later compares against.
                require(RelightDebugStore.safeRegex.matches(etag)) { "素材 etag 无效" }
                val mapType = RelightDebugStore.requireNonBlankString(item, "mapType")
                require(RelightDebugStore.isSafePathSegment(mapType)) { "素材文件角色包含不安全字符" }
                add(
                    RemoteFile(
                        mapType = mapType,
                        filename = RelightDebugStore.requireNonBlankString(item, "filename"),
                        mime = item.optString("mime", "application/octet-stream"),
                        assetKey = RelightDebugStore.requireNonBlankString(item, "assetKey"),
                        size = size,
                        etag = etag,
                        downloadUrl = downloadUrl,
                        required = item.optBoolean("required", false),
                        authorization = authorization,
                    ),
                )
            }
        }
        require(files.isNotEmpty() && files.size <= 32) { "素材文件数量无效" }
        // mapType names both the staged file, as assets/<mapType>.<ext>, and its key in
        // localFiles, so duplicate roles would overwrite one another.
        require(files.map { it.mapType }.toSet().size == files.size) { "素材文件角色重复" }
        require(files.any { it.mapType == "Source" }) { "素材缺少 Source" }
        val materialRevisionInput = RelightDebugStore.requireNonBlankString(
            materialJson,
            "materialRevision",
        )
        require(RelightDebugStore.sha256Regex.matches(materialRevisionInput)) {
            "materialRevision 无效"
        }
        val preset = data.optJSONObject("preset") ?: throw IllegalArgumentException("缺少 preset")
        // The preset is checked twice: by the store's generic validation, then for this exact
        // preset_name and a private scope.
        require(RelightDebugStore.isValidPreset(preset, setCode)) { "preset 类型、版本或素材编号无效" }
        require(preset.optString("preset_name") == "consistency_compare_for_edge" && preset.optString("scope") == "private") { "preset 类型、版本或素材编号无效" }
        val presetText = preset.toString()
        val presetBytes = presetText.toByteArray(Charsets.UTF_8)
        // 2_097_152 bytes is 2 MiB, measured on the re-serialized text, not on the bytes the
        // server sent.
        require(presetBytes.size.toLong() in 1..2_097_152L) { "preset 文件大小超限" }
        // Formatting each byte with %02x yields 64 lowercase hex characters for the 32-byte
        // digest. A byte of -1 formats as ff.
        val presetSha256 = MessageDigest.getInstance("SHA-256").digest(presetBytes)
            .joinToString("") { byte -> "%02x".format(byte) }
        // compareContext is optional. If it is absent, both fields are null. If it is present but
        // not an object or fails parsing, the import continues without it, and the error message,
        // cut to 256 characters, is kept on the package.
        val contextValidation = run {
            if (!data.has("compareContext")) {
                return@run CompareContextParseResult(context = null, error = null)
            }

            try {
                val compareContext = data.optJSONObject("compareContext")
                    ?: throw IllegalArgumentException("compareContext 必须为对象")
                val parsed = RelightDebugStore.parseCompareContext(compareContext, setCode, preset)
                CompareContextParseResult(context = parsed, error = null)
            } catch (error: Throwable) {
                val errorMsg = error.message?.take(256) ?: "compareContext 无效"
                CompareContextParseResult(context = null, error = errorMsg)
            }
        }
        val compareContext = contextValidation.context
        val contextError = contextValidation.error
        val parsed = RelightDebugParsedPackage(
            materialId = materialId,
            materialRevision = materialRevisionInput,
            files = files,
            presetSha256 = presetSha256,
            presetSize = presetBytes.size.toLong(),
            rawMaterialManifest = materialJson,
            presetBytes = presetBytes,
            compareContext = compareContext,
            compareContextValidationError = contextError,
        )
        if (contextError != null) {
            Logger.warn(
                "RelightDebugStore",
                "ignore invalid compare context material=$materialId reason=$contextError",
            )
        }
        // Every download URL is checked again right before any network transfer begins.
        files.forEach { remote -> RelightDebugStore.verifyOssSignedUrl(remote.downloadUrl) }
        val cacheRoot = codec.cacheDir
        // The nanoTime suffix gives each attempt its own staging folder. mkdirs returns false for
        // a folder that already exists, so a collision fails the check below.
        val stagingRoot = File(cacheRoot, ".staging/$materialId-${System.nanoTime()}")
        val assetsDir = File(stagingRoot, "assets")
        check(assetsDir.mkdirs()) { "无法创建素材暂存目录" }
        val currentTarget = File(codec.cacheDir, materialId)
        // An installed copy of the same material, if there is one, supplies files that can be
        // reused.
        val existingDir = currentTarget.takeIf(File::isDirectory)
        val existingManifest =
            existingDir?.let { RelightStore.readJsonFile(File(it, "material-manifest.json")) }
        val localFiles = JSONObject()
        try {
            files.forEachIndexed { index, remote ->
                progress(
                    context.getString(
                        R.string.relight_debug_import_downloading_progress,
                        index + 1,
                        files.size,
                    ),
                )
                // For albedo.PNG the extension is png and the file is assets/<mapType>.png. A name
                // with no extension, or with one longer than 8 characters or containing other
                // symbols, is stored with .bin.
                val extension = File(remote.filename).extension.lowercase()
                    .takeIf { it.matches(Regex("[a-z0-9]{1,8}")) }
                val relative = "assets/${remote.mapType}${if (extension == null) ".bin" else ".$extension"}"
                val target = File(stagingRoot, relative)
                // A file from the previously installed copy is reused when its manifest entry still matches.
                val reusableFile = existingManifest?.optJSONObject("localFiles")
                    ?.optString(remote.mapType)
                    ?.takeIf(String::isNotBlank)
                    ?.let { File(existingDir, it) }
                val reusableRemote = existingManifest?.optJSONArray("files")
                    ?.let { array -> (0 until array.length()).asSequence().mapNotNull(array::optJSONObject) }
                    ?.firstOrNull { it.optString("mapType") == remote.mapType }
                // A file is reused only when it exists and its length matches, and when the old
                // manifest entry for the same role has the same assetKey and size. Its etag, once
                // quotes are stripped and it is lowercased, must also equal the new normalized
                // etag.
                if (reusableFile?.isFile == true &&
                    reusableFile.length() == remote.size &&
                    reusableRemote != null &&
                    reusableRemote.optString("assetKey") == remote.assetKey &&
                    reusableRemote.optLong("size", -1) == remote.size &&
                    reusableRemote.optString("etag").trim('"')
                        .lowercase() == remote.etag
                ) {
                    // The target is always new inside the fresh staging folder, so copyTo's
                    // refusal to overwrite is never triggered.
                    reusableFile.copyTo(target)
                } else {
                    RelightStore.downloadFile(
                        url = remote.downloadUrl,
                        target = target,
                        expectedSize = remote.size,
                        expectedEtag = remote.etag,
                    )
                }
                // Each role maps to a path relative to the entry root, which makes the manifest
                // independent of where the folder ends up.
                localFiles.put(remote.mapType, relative)
            }
            check(localFiles.optString("Source").isNotBlank()) { "素材缺少 Source 本地文件" }
            // The thumbnail is always generated from the Source file, which the earlier require
            // guarantees exists.
            RelightStore.writeThumbnail(
                File(stagingRoot, localFiles.optString("Source")),
                File(stagingRoot, "assets/Source.thumbnail.jpg"),
            )
            progress(
                context.getString(R.string.relight_debug_import_downloading_preset),
            )
            val presetFile = File(stagingRoot, "preset.json")
            presetFile.writeBytes(parsed.presetBytes)
            // The preset is read back from disk and validated against materialId, which equals
            // setCode at this point.
            val writtenPreset = JSONObject(presetFile.readText())
            require(RelightDebugStore.isValidPreset(writtenPreset, materialId)) { "preset 类型、版本或素材编号无效" }
            // Parsing the stored manifest text yields a separate copy, so adding localFiles leaves
            // the parsed package's manifest unchanged.
            val materialToWrite = JSONObject(parsed.rawMaterialManifest.toString()).put("localFiles", localFiles)
            val materialFile = File(stagingRoot, "material-manifest.json")
            materialFile.parentFile?.mkdirs()
            materialFile.writeText(materialToWrite.toString(2))
            val now = Instant.now()
            val metadata = LumaUtils.buildLocalEntryJson(parsed, setCode, now)
            val metadataFile = File(stagingRoot, "metadata.json")
            metadataFile.parentFile?.mkdirs()
            metadataFile.writeText(metadata.toString(2))
            // Installation runs only after all assets, the preset, the manifest and the metadata
            // are staged. The result comes from reading the installed folder back, not from the
            // staged data.
            codec.installEntry(stagingRoot, File(codec.cacheDir, materialId))
            val installedEntry = RelightStore.readLocalEntry(File(codec.cacheDir, materialId))
                ?: throw IllegalArgumentException("安装后的素材目录校验失败")
            return installedEntry
        } catch (error: Throwable) {
            stagingRoot.deleteRecursively()
            Logger.error("RelightDebugStore", "install failed material=$materialId", error)
            throw error
        }
    }

    private suspend fun requestCameraPermission(
        launcher: ManagedActivityResultLauncher<String, Boolean>,
        granted: MutableState<Boolean>,
    ) {
        // The launcher is started only when permission is not yet granted. Its outcome arrives
        // through the launcher's own callback, not as a return value here.
        if (!granted.value) {
            launcher.launch("android.permission.CAMERA")
        }
    }

    private fun finishWithSelection(activity: PelneRexGalleryActivity, authState: State<GalleryUiState>) {
        // Without a result token the activity stays open and no result is set.
        val token = authState.value.resultToken ?: return
        activity.setResult(
            Activity.RESULT_OK,
            Intent().putExtra(
                "animal_meme_selection_token",
                token,
            ),
        )
        activity.finish()
    }
}
