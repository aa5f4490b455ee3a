/*
 * Bundles a capture's preview, RAW data and frames, metadata, white balance, request and output
 * options, and optional stage observers, for later rendering.
 */
package app.render

import android.graphics.Bitmap

internal data class RawCapturePayload(
    val previewBitmap: Bitmap?,
    val rawPhotoData: ByteArray?,
    val rawPhotoFrames: List<ByteArray>,
    val rawSensorFrames: List<RawSensorFrame>,
    val sourceMetadata: Map<String, Any?>,
    val isRawBacked: Boolean,
    val whiteBalance: WhiteBalanceSnapshot,
    val captureRequest: CaptureRequestSnapshot,
    val outputOptions: PhotoOutputOptions,
    val developedRawInput: Any? = null,
    val processedJpegInput: ProcessedCameraJpegInput?,
    val stageObserver: RawRenderArtifactSink?,
    val processedJpegStageObserver: Any? = null,
) {
    init {
        // When a processed camera JPEG input is present, RAW data must be null, both frame lists
        // must be empty and isRawBacked must be false; otherwise construction throws
        // IllegalArgumentException.
        require(
            processedJpegInput == null ||
                (rawPhotoData == null && rawPhotoFrames.isEmpty() && rawSensorFrames.isEmpty() && !isRawBacked)
        ) {
            "processed-camera-jpeg-v1 cannot carry RAW inputs"
        }
    }
}
