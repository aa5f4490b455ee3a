/*
 * Bundles everything one capture render needs: the source bitmap, mode state, capture metadata and
 * orientation, mirroring flags, and optional raw, developed or processed JPEG inputs with their
 * observers. Fields from rawDngFrameData onward have defaults, so callers may omit them.
 */
package app.render

import android.graphics.Bitmap
import app.camera6.CameraModeRuntimeState

data class CameraModeFilterRequest(
    val sourceBitmap: Bitmap,
    val state: CameraModeRuntimeState,
    val rawDngData: ByteArray?,
    val captureMetadata: Map<String, String>,
    val captureOrientationDegrees: Int,
    val isFrontCamera: Boolean,
    val shouldMirrorOutput: Boolean,
    val captureId: String,
    val rawDngFrameData: List<ByteArray> = emptyList(),
    val rawSensorFrameData: List<RawSensorFrame> = emptyList(),
    val inputScalingMode: InputScalingMode = InputScalingMode.ImportedSourcePreservingAspect,
    val rawStageObserver: RawRenderArtifactSink? = null,
    val developedRawInput: Any? = null,
    val processedJpegInput: ProcessedCameraJpegInput? = null,
    val processedJpegStageObserver: Any? = null,
)
