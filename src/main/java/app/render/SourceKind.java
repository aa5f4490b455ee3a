package app.render;

/** Which source a capture is processed from. */
public enum SourceKind {
    ProcessedDefault,
    ProcessedCameraJpegV1,
    RawDng
}
