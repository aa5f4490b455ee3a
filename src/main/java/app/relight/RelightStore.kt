/*
 * Keeps material directories under the app's files directory and swaps new ones in through a
 * backup rename. Companion helpers do the rest: download files checked against manifest ETag and
 * size, parse local entry metadata, and write JPEG thumbnails. Downloads go through
 * openConnection. Failures raise readErrorMessage's text.
 */
package app.relight

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.util.Logger
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import kotlin.math.round

/**
 * 客户端本地 store：负责素材目录的下载、安装、缩略图生成与本地条目读取。
 */
internal class RelightStore(private val context: Context) {
    val cacheDir: File by lazy { File(context.filesDir, RelightSummary.MATERIALS_DIR) }

    fun installEntry(source: File, target: File) {
        // There is one backup slot per target name, so installs of the same name must not overlap.
        val backupRoot = File(cacheDir, ".backup")
        backupRoot.mkdirs()
        val backup = File(backupRoot, target.name)
        // Clears any leftover backup first, because renaming onto an existing directory can fail.
        if (backup.exists() && !backup.deleteRecursively()) {
            throw IllegalStateException("无法清理旧素材备份")
        }
        // Moves the current target aside rather than deleting it, so it can be put back if
        // installation fails.
        if (target.exists() && !target.renameTo(backup)) {
            throw IllegalStateException("无法备份现有素材目录")
        }
        // On failure it tries to restore the backup before throwing, leaving the previous entry in
        // place.
        if (!source.renameTo(target)) {
            if (backup.exists()) {
                backup.renameTo(target)
            }
            throw IllegalStateException("无法安装素材目录")
        }
        // The backup is dropped only after the new directory is in place.
        backup.deleteRecursively()
    }

    companion object {
        fun readErrorMessage(responseCode: Int, connection: HttpURLConnection): String {
            // A missing error stream or a non-JSON body yields null. The caller then gets a
            // generic message, e.g. a 404 with body {"message":"gone"} returns "gone", while an
            // empty body returns the text containing 404.
            val body = runCatching { connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } }
                .getOrNull()
            val message = runCatching { body?.let { JSONObject(it).optString("message") } }.getOrNull()
            return if (message.isNullOrBlank()) {
                "服务端请求失败（${responseCode}）"
            } else {
                message
            }
        }

        /**
         * Timeouts are in milliseconds.
         */
        fun openConnection(url: String): HttpURLConnection {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 15000
            connection.readTimeout = 60000
            // Redirects are not followed, so a 3xx arrives as a non-2xx code and downloadFile
            // rejects it.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Cache-Control", "no-cache")
            connection.setRequestProperty("Accept", "application/json, image/*, application/octet-stream")
            return connection
        }

        /** 下载文件并校验 ETag 与 manifest 声明的大小。 */
        fun downloadFile(
            url: String,
            target: File,
            expectedSize: Long,
            expectedEtag: String,
        ) {
            val connection = openConnection(url)
            try {
                val responseCode = connection.responseCode
                if (responseCode !in 200..299) {
                    throw IllegalStateException(readErrorMessage(responseCode, connection))
                }
                // The header passes through normalizeKey but expectedEtag is compared unchanged,
                // so callers must supply it in the same normalized form.
                val downloadEtag = RelightDebugStore.normalizeKey(connection.getHeaderField("ETag"))
                // A missing or empty ETag fails even if expectedEtag is empty.
                require(downloadEtag.isNotEmpty() && downloadEtag == expectedEtag) { "下载文件 ETag 与 manifest 不一致" }
                target.parentFile?.mkdirs()
                var written = 0L
                connection.inputStream.use { input ->
                    target.outputStream().use { output ->
                        val buffer = ByteArray(256 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) {
                                break
                            }
                            written += read
                            // The size check runs before writing. With expectedSize 1000 and
                            // chunks of 600 and 600, it fails at 1200 and the second chunk is
                            // never written.
                            require(written <= expectedSize) { "下载文件大小超过 manifest" }
                            output.write(buffer, 0, read)
                        }
                        // Forces the bytes to disk before the stream closes.
                        output.fd.sync()
                    }
                }
                // Catches bodies that end early, e.g. 800 of 1000 bytes.
                require(written == expectedSize) { "下载文件大小与 manifest 不一致" }
            } finally {
                // Runs on success and on every thrown failure.
                connection.disconnect()
            }
        }

        /** debug preset 只读 metadata.json，任何结构不合法直接忽略该条目，不阻断列表返回。 */
        fun readLocalEntry(dir: File): RelightDebugLocalEntry? {
            // Any thrown error is logged and turns into null. A missing, empty or unparsable
            // metadata.json returns null directly without logging.
            return runCatching {
                val metadata = readJsonFile(File(dir, "metadata.json")) ?: return null
                require(metadata.optString("schema") == "lumaq-relight-local-entry@1")
                // canonicalFile resolves ".." and links. Requiring the resolved path to start with
                // the directory plus a separator rejects paths like "../x.jpg" and sibling
                // directories that share a name prefix.
                val source = File(dir, metadata.getString("sourceThumbnailRelativePath")).canonicalFile
                require(source.isFile && source.path.startsWith("${dir.canonicalPath}${File.separator}"))
                // A bad compareContext is logged and dropped, but the entry itself is still
                // returned.
                val compareContextObject = metadata.optJSONObject("compareContext")
                val compareContext = compareContextObject?.let {
                    runCatching {
                        RelightDebugStore.parseCompareContext(
                            it,
                            metadata.getString("materialId"),
                            null,
                        )
                    }.onFailure {
                        Logger.log(
                            5,
                            "RelightDebugStore",
                            "ignore invalid stored compare context material=${metadata.optString("materialId")}",
                            it,
                        )
                    }.getOrNull()
                }
                // getString throws on any missing key and Instant.parse on a malformed timestamp;
                // either one drops the entry.
                RelightDebugLocalEntry(
                    materialId = metadata.getString("materialId"),
                    materialRevision = metadata.getString("materialRevision"),
                    shareId = metadata.getString("shareId"),
                    scannedAt = Instant.parse(metadata.getString("scannedAt")),
                    presetSha256 = metadata.getString("presetSha256"),
                    compareContext = compareContext,
                    sourceFile = source,
                    root = dir.canonicalFile,
                )
            }.onFailure {
                Logger.log(5, "RelightDebugStore", "skip invalid local entry dir=${dir.name}", it)
            }.getOrNull()
        }

        fun readJsonFile(file: File): JSONObject? {
            // Missing, non-regular or zero-length files return null without parsing.
            if (!file.isFile || file.length() <= 0L) {
                return null
            }
            // 坏文件直接忽略。
            return runCatching { JSONObject(file.readText()) }.getOrNull()
        }

        /**
         * 生成长边为 128px 的 JPEG 缩略图：
         * - inJustDecodeBounds 读原图尺寸，避免 decode 解压前整图进内存。
         * - inSampleSize 取 2 的幂，保证解码后的长边仍不小于 128px。
         * - 最后 createScaledBitmap 精修到目标 128px 边。
         */
        fun writeThumbnail(source: File, target: File) {
            val bounds =
                BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
            BitmapFactory.decodeFile(source.absolutePath, bounds)
            val width = bounds.outWidth
            val height = bounds.outHeight
            require(width > 0 && height > 0) { "Source 图片无法生成缩略图" }
            var sampleSize = 1
            val longest = maxOf(width, height)
            // For 4000x3000, the loop doubles sampleSize while 4000/(2·sampleSize) ≥ 128 and stops
            // at 16 (4000/32 = 125), giving roughly 250x187. A source whose long side is under 128
            // keeps sampleSize 1 and is upscaled later.
            while (longest / (sampleSize * 2) >= 128) {
                sampleSize *= 2
            }
            val decodeOptions =
                BitmapFactory.Options().apply {
                    inSampleSize = sampleSize
                }
            val decoded =
                BitmapFactory.decodeFile(source.absolutePath, decodeOptions)
                    ?: throw IllegalArgumentException("Source 图片解码失败")
            // With about 250x187, scale is 0.512, so the target is 128x96. A 100x50 source becomes
            // 128x64.
            val scale = 128f / maxOf(decoded.width, decoded.height)
            // The floor of 1 stops an extreme aspect ratio from rounding a side to zero.
            val targetWidth = maxOf(1, round(decoded.width * scale).toInt())
            val targetHeight = maxOf(1, round(decoded.height * scale).toInt())
            val scaled =
                if (decoded.width == targetWidth && decoded.height == targetHeight) {
                    decoded
                } else {
                    Bitmap.createScaledBitmap(decoded, targetWidth, targetHeight, true)
                }
            try {
                target.parentFile?.mkdirs()
                target.outputStream().use { output ->
                    if (!scaled.compress(Bitmap.CompressFormat.JPEG, 86, output)) {
                        throw IllegalStateException("缩略图写入失败")
                    }
                    output.fd.sync()
                }
            } finally {
                // Recycles the scaled copy only when it is a separate bitmap, then the decoded
                // one, even if writing failed.
                if (scaled !== decoded) {
                    scaled.recycle()
                }
                decoded.recycle()
            }
        }
    }
}
