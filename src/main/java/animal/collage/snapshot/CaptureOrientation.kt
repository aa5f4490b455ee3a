package animal.collage.snapshot

/**
 * Device orientation at capture, as a creative snapshot stores it: [rawValue] in JSON, [degrees]
 * as the capture rotation.
 */
enum class CaptureOrientation(val rawValue: String, val degrees: Int) {
    Portrait("portrait", 0),
    LandscapeLeft("landscapeLeft", -90),
    LandscapeRight("landscapeRight", 90),
    PortraitUpsideDown("portraitUpsideDown", 180);

    companion object {
        /** Exact, case-sensitive match; an unknown value fails as orientation_value. */
        fun fromRawValue(rawValue: String): CaptureOrientation =
            entries.firstOrNull { it.rawValue == rawValue }
                ?: throw SnapshotValidationException("orientation_value", "data.captureOrientation")
    }
}
