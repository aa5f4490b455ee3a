package app.camera3

import ai.ellalin.lumaq.CameraCaptureActivity
import ai.ellalin.lumaq.R
import pelnerex.gallery.PreparedSelection
import pelnerex.gallery.PreparedSelectionCache
import app.prefs2.PreferenceStore
import app.relight.debug.RuntimeEnvironment
import app.util.ToastUtils
import diagnostics.TraceSpan
import java.util.function.Consumer

/**
 * Handles the outcome of preparing a selection for display. The result is only applied
 * while [assetId] still matches the activity's pending asset and the activity is alive;
 * otherwise the span is cancelled and the result is dropped.
 */
class CaptureResultHandler2(
    private val activity: CameraCaptureActivity,
    private val assetId: Long,
    private val captureSpan: TraceSpan,
    private val capturedSelection: PreparedSelection,
    private val persistSelection: Boolean,
) : Consumer<Boolean> {
    override fun accept(success: Boolean) {
        if (assetId != activity.pendingAssetId || !activity.isAlive) {
            // Stale request or inactive activity: cancel the span and drop the result.
            captureSpan.cancel()
            // Only clear the pending span if it is this one, so a newer request's span stays in
            // place.
            if (activity.pendingSpan === captureSpan) activity.pendingSpan = null
            return
        }
        // Cleared before the outcome is applied, so the activity never holds a span that is
        // finished or ended below.
        if (activity.pendingSpan === captureSpan) activity.pendingSpan = null

        if (success) {
            captureSpan.finish()
            activity.restoringSelection = true
            PreparedSelectionCache.current = capturedSelection
            // A persisted selection is saved without calling finishPreparation; only the
            // non-persisted path finishes here.
            if (persistSelection) {
                val identity = capturedSelection.identity
                val environment = RuntimeEnvironment.current().key
                // The keys carry the runtime environment's raw value, so each environment keeps
                // its own four entries.
                val prefix = "animal_co_" + environment + "_"
                PreferenceStore.forLastSelection(activity).preferences.edit()
                    .putString(prefix + "play", identity.playId)
                    .putString(prefix + "category", identity.categoryId)
                    .putString(prefix + "theme", identity.themeId)
                    .putString(prefix + "material", identity.materialId)
                    .apply()
            } else {
                activity.finishPreparation()
            }
        } else {
            captureSpan.end("display_failed")
            // A persisted selection, or an activity that disallows fallback, gets a failure toast;
            // otherwise the default is shown for this asset.
            if (persistSelection || !activity.allowFallback) {
                ToastUtils.showToast(
                    activity,
                    activity.getString(R.string.animal_meme_prepare_failed_title),
                    0,
                )
            } else {
                activity.fallbackToDefault(assetId)
            }
        }
        // Close the secondary span with the same outcome.
        activity.secondarySpan?.also {
            if (success) it.finish() else it.end("display_failed")
        }
        // Cleared on every applied outcome, even when no secondary span was open.
        activity.secondarySpan = null
        activity.refreshState()
    }
}
