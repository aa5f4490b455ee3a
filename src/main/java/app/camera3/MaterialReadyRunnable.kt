package app.camera3

import ai.ellalin.lumaq.CameraCaptureActivity
import ai.ellalin.lumaq.R
import app.util.ToastUtils
import pelnerex.gallery.PelneRexAnalyticsValues
import pelnerex.gallery.PelneRexIdentity
import pelnerex.gallery.PlayMaterial
import pelnerex.gallery.PlayMaterialsCatalog
import pelnerex.gallery.PreparedMaterial
import pelnerex.gallery.PreparedSelection

/**
 * Hands a material loaded by TaskRunnable kind 2 to the camera screen on the main thread: a
 * superseded request is dropped, a failed load shows the prepare-failed toast, and a loaded one
 * becomes the prepared selection.
 */
class MaterialReadyRunnable(
    val activity: CameraCaptureActivity,
    val requestId: Long,
    val prepared: PreparedMaterial?,
    val analyticsValues: PelneRexAnalyticsValues?,
    val identity: PelneRexIdentity,
    val catalog: PlayMaterialsCatalog,
    val materials: List<PlayMaterial>,
) : Runnable {
    override fun run() {
        if (requestId != activity.requestId) return
        if (prepared == null || analyticsValues == null) {
            ToastUtils.showToast(activity, activity.getString(R.string.animal_meme_prepare_failed_title), 0)
            return
        }
        val selection = PreparedSelection(
            identity, catalog.configVersion, catalog.schemaVersion, prepared, materials, analyticsValues,
        )
        activity.showPreparedSelection(selection, activity.selectionGeneration, true)
    }
}
