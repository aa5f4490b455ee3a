/*
 * Pre-capture settings of a mode: album import, which of colour temperature and tint are
 * adjustable, a fixed tint and an optional preview LUT.
 */
package app.camera6

data class CameraModePreCaptureSpec(
    val albumImportEnabled: Boolean = false,
    val colorTempTintMode: ColorTempMode = ColorTempMode.Both,
    val fixedTint: Int = 0,
    val previewLut: CameraPreviewLutOption? = null,
) {
    override fun toString(): String {
        return "CameraModePreCaptureSpec(albumImportEnabled=$albumImportEnabled, " +
            "colorTempTintMode=$colorTempTintMode, fixedTint=$fixedTint, previewLut=$previewLut)"
    }
}
