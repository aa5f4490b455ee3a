/*
 * Describes an HTTP response: status, content type, body and extra headers.
 */
package app.relight.debug

internal data class ComputerFileHttpResponse(
    val statusCode: Int,
    val statusText: String,
    val contentType: String,
    val body: ComputerFileResponseBody,
    val headers: Map<String, String>,
)
