/*
 * Records what was read from a processed camera JPEG: its digest, encoded size, EXIF orientation
 * and ICC details.
 */
package app.render

data class ProcessedCameraJpegSourceInfo(
    val contract: String = "processed-camera-jpeg-v1",
    val sourceSha256: String,
    val encodedWidth: Int,
    val encodedHeight: Int,
    val exifOrientation: Int,
    val iccProfileName: String?,
    val iccSha256: String?,
    val colorSpaceAssumption: String?,
)
