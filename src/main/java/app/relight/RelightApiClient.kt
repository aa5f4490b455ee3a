/*
 * Uploads a prepared relight case to a server in three phases: open an upload session, send each
 * pending asset to its signed URL, then submit. Each phase goes through one HTTP helper built on
 * HttpURLConnection, and each response is read into an HttpResponse whose body is never null. The
 * asset step needs the session's caseId, and submit runs only after every pending asset is sent
 * and marked complete. Failures are not thrown to callers; they come back as a
 * MobileRelightSyncResult whose retryable flag shows whether another attempt makes sense.
 */
package app.relight

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import org.json.JSONObject

/**
 * Every route is built by appending a path to baseUrl, so baseUrl must not end with a slash.
 */
class RelightApiClient(
    validatedEndpoint: String,
    @Suppress("UNUSED_PARAMETER") validationVersion: Boolean,
) {
    @JvmField
    val baseUrl = validatedEndpoint

    constructor() : this(
        validatedEndpoint = "release",
        validationVersion = true,
    )

    /**
     * Trailing slashes are trimmed before the fixed path is added, so "x/" and "x" give the same
     * baseUrl.
     */
    constructor(endpoint: String) : this(
        validatedEndpoint = "${endpoint.trimEnd('/')}/api/knowledge/lighting-lab/mobile-relight-comparisons",
        validationVersion = true,
    )

    // Checks the format of the analytics app key and that the collector URI is a bare https host.
    fun isValidEndpoint(): Boolean {
        if (!"YOURAPPKEYPLACEHOLDER000".matches(Regex("[a-zA-Z0-9]{16,64}"))) return false
        // A URI parse failure yields false instead of propagating.
        val endpointValid = try {
            val uri = URI("https://quickaplus-he-api-cn-shanghai.aliyuncs.com")
            uri.scheme == "https" && uri.host != null && uri.userInfo == null &&
                uri.query == null && uri.fragment == null &&
                (uri.path.isEmpty() || uri.path == "/")
        } catch (e: URISyntaxException) {
            false
        } catch (e: IllegalArgumentException) {
            false
        }
        return endpointValid
    }

    /**
     * Returns a result in every case. A ModelFileException keeps its own retryable flag, and any
     * other exception, such as a JSONException for a missing field, is reported as retryable.
     */
    fun syncCase(prepared: PreparedMobileRelightSync): MobileRelightSyncResult {
        val base = baseUrl
        return try {
            // The payload must carry idempotencyKey, which is sent as a header so a repeated
            // session request can be recognised by the server.
            val session = prepared.payload.getString("idempotencyKey").let { idempotencyKey ->
                post(
                    url = "$base/upload-sessions",
                    json = prepared.payload,
                    headers = mapOf("Idempotency-Key" to idempotencyKey),
                )
            }.requireJsonBody().getJSONObject("data")
            val caseId = session.getString("caseId")
            val uploads = session.getJSONArray("uploads")
            repeat(uploads.length()) { index ->
                val upload = uploads.getJSONObject(index)
                // Assets the session already reports as uploaded are skipped, so a retried sync
                // sends only what is still missing.
                if (upload.optString("status") == "uploaded") return@repeat
                val role = upload.getString("role")
                // An unknown role is treated as non-retryable, because retrying the same prepared
                // assets would hit the same mismatch.
                val asset = prepared.assetsByRole[role]
                    ?: throw ModelFileException(
                        code = "upload_role_missing",
                        message = "服务端返回未知上传角色 $role",
                        retryable = false,
                    )
                // The assetId is read from the JSON returned here, which is the re-signed entry
                // when a re-sign took place.
                val uploadTarget = uploadAsset(asset.file, caseId, asset.mime, upload)
                val assetId = uploadTarget.getString("assetId")
                get("$base/$caseId/assets/$assetId/complete").requireJsonBody()
            }
            val submitData = get("$base/$caseId/submit")
                .requireJsonBody()
                .getJSONObject("data")
            MobileRelightSyncResult(
                succeeded = true,
                caseId = submitData.optString("caseId").ifBlank { caseId },
            )
        } catch (error: ModelFileException) {
            MobileRelightSyncResult(
                succeeded = false,
                message = error.message.orEmpty(),
                retryable = error.retryable,
            )
        } catch (error: Exception) {
            MobileRelightSyncResult(
                succeeded = false,
                message = error.message ?: "同步至微光失败",
                retryable = true,
            )
        }
    }

    /**
     * Returns the upload descriptor that succeeded. A 401 or 403 leads to exactly one re-sign and
     * retry, and any other non-2xx status throws without a retry.
     */
    private fun uploadAsset(file: File, caseId: String, mime: String, upload: JSONObject): JSONObject {
        val refreshedUpload = upload
        val response = putFile(file, mime, refreshedUpload)
        // An expired signed URL is re-signed once and the upload retried.
        if (response.status == 401 || response.status == 403) {
            val assetId = refreshedUpload.getString("assetId")
            val freshData = get("$baseUrl/$caseId/assets/$assetId/resign")
                .requireJsonBody()
                .getJSONObject("data")
            val freshUpload = freshData.getJSONObject("upload")
            val retryResponse = putFile(file, mime, freshUpload)
            if (retryResponse.status !in 200..299) {
                throw retryResponse.toApiError("OSS 上传失败")
            }
            // The re-signed descriptor is returned so the caller completes the asset under that
            // descriptor's assetId.
            return freshUpload
        } else if (response.status !in 200..299) {
            throw response.toApiError("OSS 上传失败")
        }
        return refreshedUpload
    }

    private companion object {
        /**
         * Always disconnects, even when writing or reading throws. Caller headers are set after
         * Accept and can replace it, but a JSON body then replaces any caller Content-Type.
         */
        fun post(url: String, json: JSONObject?, headers: Map<String, String>): HttpResponse {
            val connection = httpConnection(url, "POST")
            try {
                connection.setRequestProperty("Accept", "application/json")
                val setHeader = connection::setRequestProperty
                headers.forEach { (name, value) ->
                    setHeader(name, value)
                }
                if (json != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    val bytes = json.toString().toByteArray(Charsets.UTF_8)
                    // The length is the UTF-8 byte count, not the character count, so non-ASCII
                    // text such as the Chinese messages still matches the declared length.
                    connection.setFixedLengthStreamingMode(bytes.size)
                    connection.outputStream.use { it.write(bytes) }
                }
                return connection.readHttpResponse()
            } finally {
                connection.disconnect()
            }
        }

        // Bodyless POST.
        private fun get(url: String): HttpResponse {
            return post(url, null, emptyMap())
        }

        /**
         * Redirects are not followed, so a 3xx reply comes back as a plain non-2xx status that
         * callers treat as a failure.
         */
        fun httpConnection(url: String, method: String): HttpURLConnection {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 180_000
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Cache-Control", "no-store")
            return connection
        }

        fun putFile(file: File, contentType: String, upload: JSONObject): HttpResponse {
            val putUrl = upload.getString("putUrl")
            val putHeaders = upload.optJSONObject("headers") ?: JSONObject()
            val connection = httpConnection(putUrl, "PUT")
            try {
                connection.doOutput = true
                // The declared length is taken before streaming, so the file must not change size
                // while it is being uploaded.
                connection.setFixedLengthStreamingMode(file.length())
                val headerNames = putHeaders.keys().asSequence().toList()
                // The signed headers may already carry the content type.
                if (headerNames.none { it.equals("Content-Type", ignoreCase = true) }) {
                    connection.setRequestProperty("Content-Type", contentType)
                }
                // Signed headers are set last, so their values replace any default set earlier on
                // this connection.
                for (name in headerNames) {
                    connection.setRequestProperty(name, putHeaders.optString(name))
                }
                connection.outputStream.use { output ->
                    FileInputStream(file).buffered().use { it.copyTo(output) }
                }
                return connection.readHttpResponse()
            } finally {
                connection.disconnect()
            }
        }

        fun HttpURLConnection.readHttpResponse(): HttpResponse {
            val status = responseCode
            // errorStream can be null for an error reply, and that case gives an empty body.
            val stream: InputStream? = if (status in 200..299) inputStream else errorStream
            // Any read failure also becomes an empty body, so a status code is still returned.
            val body = runCatching {
                stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            }.getOrDefault("")
            return HttpResponse(status, body)
        }
    }
}
