package app.camera6

/**
 * A choice in the mode options sheet: 0 an output ratio, 1 a LUT (color profile). The current mode
 * state is applied with the choice and the sheet closes.
 */
class OptionSelectedListener(private val sheet: CameraModeSheetController, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(choice: Any?) {
        val state = sheet.options
        val updated = if (kind == 0) state.copy(outputRatio = choice as OutputRatio) else state.copy(lut = choice as LutOption)
        sheet.cameraListener.onModeOptionsChanged(updated)
        sheet.closeOptionsSheet()
    }
}
