/*
 * Bundles several relight-screen actions behind one Function0 so that each can be handed out as a
 * callback; the `action` code fixed at construction picks the branch that `invoke` runs. The
 * branches change the activity's `discardDialogShown`, `webReady` and `pendingCleanAction` flags,
 * call `webBridge` methods by name, track analytics events and finish the activity. Branch 3
 * passes three more invokers, with codes 7, 8 and 9, to an options dialog, so the reset dialog's
 * handlers run through this same class. Most branches return Unit, but 5 and 6 return objects.
 */
package app.camera3

import ai.ellalin.lumaq.PolaroidRelightActivity
import ai.ellalin.lumaq.R
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.filter.PolaroidRecordStore
import app.lumaq.support.LumaUtils

/**
 * Holds no state beyond the activity and the code; any code outside 0–8 runs the `else` branch,
 * which behaves the same as code 7.
 */
class RelightActionInvoker(
    val activity: PolaroidRelightActivity,
    val action: Int
) : Function0<Any?> {
    override fun invoke(): Any? {
        when (action) {
            0 -> {
                activity.discardDialogShown = false
                return Unit
            }

            // With no bridge, the discard flag is cleared at once; otherwise the flag stays set,
            // and the web side gets `confirmDiscard` with a RelightCallback built with code 1 as
            // its result handler.
            1 -> {
                val webBridge = activity.webBridge
                if (webBridge == null) {
                    activity.discardDialogShown = false
                    return Unit
                }
                val callback = RelightCallback(activity, 1)
                webBridge.callWebMethod("confirmDiscard", onResult = callback)
            }

            2 -> activity.discardDialogShown = false
            3 -> {
                // Setting `webReady` before the dialog opens means a second run of this branch
                // skips the dialog until code 7, 8 or the `else` branch clears it again; when any
                // condition fails, the web side gets `cancelReset` instead.
                if (!activity.webReady && activity.photoDir != null && activity.webView != null && !activity.isFinishing && !activity.isDestroyed) {
                    activity.webReady = true
                    LumaUtils.showOptionsDialog(
                        activity,
                        activity.getString(R.string.relight_restore_confirm_title),
                        null,
                        activity.getString(R.string.common_cancel),
                        activity.getString(R.string.common_confirm),
                        RelightActionInvoker(activity, 7),
                        RelightActionInvoker(activity, 8),
                        RelightActionInvoker(activity, 9)
                    )
                    return Unit
                }
                val webBridge = activity.webBridge
                if (webBridge != null) {
                    webBridge.callWebMethod("cancelReset")
                }
            }

            4 -> {
                activity.discardDialogShown = false
                // Pending relight work is cancelled with the reason tag before finish().
                activity.cancelRelightWork("discard_confirmed")
                activity.finish()
            }

            5 -> return activity.webView
            6 -> {
                val activeInstance = PolaroidRelightActivity.activeInstance
                val lock = PolaroidRecordStore.lock
                val context = activity.applicationContext
                // `!!` throws when applicationContext is null; each call returns a new store.
                return PolaroidRecordStore(context!!)
            }

            7 -> {
                activity.webReady = false
                activity.trackEvent(AnalyticsEvent.RELIGHTING_RESET_CANCEL, emptyMap())
                val webBridge = activity.webBridge
                if (webBridge != null) {
                    webBridge.callWebMethod("cancelReset")
                    return Unit
                }
                return Unit
            }

            8 -> {
                activity.webReady = false
                val event: AnalyticsEvent = AnalyticsEvent.RELIGHTING_RESET_CONFIRM
                val properties = AnalyticsTracker.buildProperties(
                    "current_strength",
                    activity.analyticsSnapshot.strength,
                    "current_angle",
                    activity.analyticsSnapshot.angle
                )
                activity.trackEvent(event, properties)
                // The flag is set before the bridge check, so it holds even when no bridge is
                // present to receive `confirmReset`.
                activity.pendingCleanAction = true
                val webBridge = activity.webBridge
                if (webBridge != null) {
                    webBridge.callWebMethod("confirmReset")
                    return Unit
                }
                return Unit
            }

            else -> {
                activity.webReady = false
                activity.trackEvent(AnalyticsEvent.RELIGHTING_RESET_CANCEL, emptyMap())
                val webBridge = activity.webBridge
                if (webBridge != null) {
                    webBridge.callWebMethod("cancelReset")
                    return Unit
                }
            }
        }
        return Unit
    }
}
