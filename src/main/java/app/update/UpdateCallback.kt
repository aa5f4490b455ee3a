package app.update

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.onboarding.TelemetryPayloadSupplier
import app.util.Logger
import diagnostics.Tracer

/**
 * Two callbacks of the update popup. Built with the offer and activity it is "update now": opens
 * the store page, and closes an optional offer. Built with the controller alone it hears the
 * popup's visibility: the first time it is visible the offer counts as shown.
 */
class UpdateCallback(
    val changedFlags: Int,
    val controller: UpdatePopupController,
    val visible: MutableState<*>?,
    val offerState: OfferState?,
    val activity: Activity?,
) : () -> Unit, (Boolean) -> Unit {
    constructor(controller: UpdatePopupController) : this(0, controller, null, null, null)

    override fun invoke() {
        val state = offerState ?: return
        state.acknowledged = true
        AnalyticsTracker.track(AnalyticsEvent.UPDATE_POPUP_CONFIRM)
        try {
            activity!!.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(state.offer.storeUrl)))
        } catch (e: ActivityNotFoundException) {
            Logger.warn(UpdatePopupController.TAG, "no activity for the store page")
        }
        if (!state.offer.isForce) controller.dispose()
    }

    override fun invoke(shown: Boolean) {
        val state = controller.offerState ?: return
        if (!shown || state.shown) return
        state.shown = true
        AnalyticsTracker.track(AnalyticsEvent.UPDATE_POPUP_SHOW)
        Tracer.emit(UpdatePopupController.POPUP_EVENT, TelemetryPayloadSupplier(state, 10))
    }
}
