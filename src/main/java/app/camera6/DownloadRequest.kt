/*
 * One icon download, tagged with its generation and refresh reason.
 */
package app.camera6

data class DownloadRequest(
    val modeId: String,
    val sourceUrl: String,
    val version: CameraModeIconVersion,
    val generation: Long,
    val refreshReason: String,
)
