package app.render

import android.graphics.Bitmap
import androidx.media3.exoplayer.analytics.a_2

internal data class RawCapturePayload(
    val previewBitmap: Bitmap?,
    val rawPhotoData: ByteArray?,
    val rawPhotoFrames: List<RawPhotoFrame>,
    val rawSensorFrames: List<RawSensorFrame>,
    val sourceMetadata: Map<String, Any?>,
    val isRawBacked: Boolean,
    val whiteBalance: WhiteBalanceSnapshot,
    val captureRequest: CaptureRequestSnapshot,
    val outputOptions: PhotoOutputOptions,
    val developedRawInput: DevelopedRawInput? = null,
    val processedJpegInput: ProcessedCameraJpegInput?,
    val stageObserver: a_2?,
    val processedJpegStageObserver: ProcessedJpegStageObserver? = null,
) {
    init {
        // A processed JPEG input cannot carry any RAW source: no raw photo data, no raw frames and
        // isRawBacked false. Otherwise construction throws IllegalArgumentException.
        require(
            processedJpegInput == null ||
                (rawPhotoData == null && rawPhotoFrames.isEmpty() && rawSensorFrames.isEmpty() && !isRawBacked)
        ) {
            "processed-camera-jpeg-v1 cannot carry RAW inputs"
        }
    }
}
