/*
 * Describes one remote file to fetch: its type, name, MIME type, size, etag, URL, whether it is
 * required, and its authorization.
 */
package app.relight

data class RemoteFile(
    val mapType: String,
    val filename: String,
    val mime: String,
    val assetKey: String,
    val size: Long,
    val etag: String,
    val downloadUrl: String,
    val required: Boolean,
    val authorization: String,
)
