package pipeline

/** The input contract a capture hands to rendering: the RAW DNG, or the processed camera JPEG. */
enum class CaptureFormat(val contract: String) {
    RawDng("raw-dng"),
    ProcessedCameraJpegV1("processed-camera-jpeg-v1"),
}
