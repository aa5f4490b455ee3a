/*
 * Holds an HTTP status and raw body, and turns a non-2xx response into a ModelFileException that
 * uses the body's code and message when the body parses as JSON.
 */
package app.relight

import org.json.JSONObject

internal data class HttpResponse(
    val status: Int,
    val body: String
) {
    fun requireJsonBody(): JSONObject {
        if (status !in 200..299) {
            throw toApiError("平台接口请求失败")
        }
        // A 2xx response whose body is not valid JSON is reported as retryable.
        return runCatching { JSONObject(body) }.getOrElse {
            throw ModelFileException("invalid_response", "平台接口返回无效 JSON", retryable = true)
        }
    }

    fun toApiError(fallback: String): ModelFileException {
        val errorJson = runCatching { JSONObject(body) }.getOrNull()
        val code = errorJson?.optString("code")?.takeIf { it.isNotBlank() } ?: "http_$status"
        val message = errorJson?.optString("message")?.takeIf { it.isNotBlank() } ?: "$fallback（$status）"
        // Only server errors (500 and up), 408 and 429 are retryable; for example, a 404 with an
        // unparsable body gives code http_404, not retryable.
        return ModelFileException(code, message, retryable = status >= 500 || status == 408 || status == 429)
    }
}
