package app.camera6

import ai.ellalin.lumaq.CameraCaptureActivity
import android.view.View

/**
 * Clicks of the mode sheet: 0 the dismiss layer outside the panel, 1 the sample photos button
 * (details of the selected mode), 2 the import button, 3 the lens switch button.
 */
class ModeSheetClickListener(private val sheet: CameraModeSheetController, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            0 -> sheet.dismissModeOverlay()
            1 -> sheet.findSelectedMode()?.let { sheet.showDetailOverlay(it) }
            2 -> sheet.activity.openAlbumImport()
            else -> CameraCaptureActivity.switchLens(sheet.activity)
        }
    }
}
