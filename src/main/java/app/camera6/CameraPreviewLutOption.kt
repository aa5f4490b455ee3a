package app.camera6

/** The LUT resource the realtime preview loads for a mode, and the strength it is blended at. */
data class CameraPreviewLutOption(val resourceId: String, val strength: Float)
