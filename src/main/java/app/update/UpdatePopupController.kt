package app.update

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.runtime.internal.DispatchLambda
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.camera3.BackPressCallback
import app.devicemodel.RelightSyncHelper
import app.onboarding.TelemetryPayloadSupplier
import app.util.Logger
import app.util.ThreadPools
import diagnostics.AbTestEvent
import diagnostics.TraceAttributes
import diagnostics.Tracer
import versioncheck.VersionOfferStore

/**
 * The backend version offer on the camera home: check() resolves the offer on a worker (a forced
 * offer is cached, a snoozed optional one is dropped), and the main thread then applies it
 * (app.camera3.DispatchTask mode 29) and shows it over the screen. A forced offer cannot be
 * dismissed.
 */
class UpdatePopupController(val activity: ComponentActivity) {
    var offerState: OfferState? = null
    var isDismissed = false
    val visible = mutableStateOf(false)
    var view: ComposeView? = null
    val backCallback = BackPressCallback(this, 2)

    fun check() {
        val helper = RelightSyncHelper(VersionOfferStore(), StartupTask(4), { code: String ->
            Logger.warn(TAG, "version offer $code")
        })
        ThreadPools.executeNamed("app-update-check", androidx.media3.common.util.f_2(helper, 23, activity.application, this))
    }

    fun onNoOffer() {
        Tracer.emit(CHECK_EVENT, TelemetryPayloadSupplier(null, 11))
        dispose()
    }

    /** Builds the popup for the current offer; it stays detached until show(). */
    fun refreshViews() {
        val state = offerState ?: return
        Tracer.emit(CHECK_EVENT, TelemetryPayloadSupplier(state.offer, 11))
        val composeView = view ?: ComposeView(activity).also { view = it }
        val content = DispatchLambda(state, visible, 0, this, activity, UpdateCallback(this))
        composeView.setContent { content() }
    }

    /** Attaches the popup unless it was dismissed, has no offer, or an owner blocks it. */
    fun show() {
        val composeView = view ?: return
        if (isDismissed || offerState == null || UpdatePopupGate.isBlocked() || composeView.parent != null) return
        (activity.findViewById<View>(android.R.id.content) as ViewGroup).addView(
            composeView,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
        activity.onBackPressedDispatcher.addCallback(activity, backCallback)
        visible.value = true
    }

    /** Back or "later": an optional offer is snoozed for this version and the popup closes. */
    fun dismissOptional() {
        val state = offerState ?: return
        if (state.offer.isForce) return
        state.dismissed = true
        AnalyticsTracker.track(AnalyticsEvent.UPDATE_POPUP_CANCEL)
        try {
            VersionOfferStore().write(UpdateReminderRecord(state.offer.targetIdentifier, StartupTask(4).invoke() as Long))
        } catch (e: Exception) {
            Logger.warn(TAG, "version offer storage_write_failed")
        }
        dispose()
    }

    fun dispose() {
        isDismissed = true
        visible.value = false
        backCallback.remove()
        view?.let { (it.parent as ViewGroup?)?.removeView(it) }
        view = null
        if (UpdatePopupGate.controller === this) UpdatePopupGate.controller = null
    }

    companion object {
        const val TAG = "AppUpdatePresenter"

        @JvmField
        val CHECK_EVENT: AbTestEvent = AbTestEvent("app.update", "version_check")
            .putAttribute("action", TraceAttributes.oneOf(setOf("optional", "force", "none")))

        @JvmField
        val POPUP_EVENT: AbTestEvent = AbTestEvent("app.update", "update_popup")
            .putAttribute("action", TraceAttributes.oneOf(setOf("optional", "force")))
            .putAttribute("result", TraceAttributes.oneOf(setOf("shown")))
    }
}
