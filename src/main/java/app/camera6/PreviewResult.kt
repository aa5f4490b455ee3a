package app.camera6

/** How the preview of a newly selected mode ended; [value] is the reported "preview_result". */
enum class PreviewResult(@JvmField val value: String) {
    FRAMES_READY("frames_ready"),
    FRAME_TIMEOUT("frame_timeout"),
    CANCELLED("cancelled"),
}
