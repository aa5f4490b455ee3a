package androidx.compose.runtime.internal

import ai.ellalin.network.camera.CameraAppVersionOffer
import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.postcard.AppVersionUpdateContent
import app.relight.debug.magicIdentifierRow
import app.update.DismissHandler
import app.update.OfferState
import app.update.UpdateCallback
import app.update.UpdatePopupController

/**
 * Composable content built from captured values; which values are read, and as what type,
 * depends on kind: 1 a copyable identifier row of the magic settings, 2 the app update popup.
 * A wrong pairing throws ClassCastException when composed.
 */
class DispatchLambda(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val fifth: Any?,
    val changedFlags: Int,
    val kind: Int
) {

    /**
     * Stores the arguments as first=offerState, second=visible, third=controller, fourth=activity,
     * fifth=onDownload, with kind 2.
     */
    constructor(
        offerState: OfferState,
        visible: MutableState<*>,
        changedFlags: Int,
        controller: UpdatePopupController,
        activity: Activity,
        onDownload: UpdateCallback
    ) : this(offerState, visible, controller, activity, onDownload, changedFlags, 2)

    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        when (kind) {
            1 -> magicIdentifierRow(
                title = first as String,
                value = second as String?,
                unavailableText = third as String,
                copyLabel = fourth as String,
                onCopy = fifth as (String) -> Unit,
            )
            else -> {
                // Offer fields are read on every composition, so the content always shows the
                // current offer.
                val offerState = first as OfferState
                val offer: CameraAppVersionOffer = offerState.offer
                // The state must hold a Boolean, or this cast throws.
                val visibleState = second as MutableState<*>
                val visible = visibleState.value as Boolean
                val controller = third as UpdatePopupController
                val activity = fourth as Activity
                // A new handler is remembered only when changedFlags or the controller instance
                // changed.
                val dismiss = remember(changedFlags, controller) { DismissHandler(changedFlags, controller) }
                // Any change in the five keys replaces the remembered callback.
                val update = remember(changedFlags, controller, visibleState, offerState, activity) {
                    UpdateCallback(changedFlags, controller, visibleState, offerState, activity)
                }
                AppVersionUpdateContent(
                    offer.title,
                    offer.appVersion,
                    offer.releaseNotes,
                    offer.isForce,
                    visible,
                    dismiss,
                    update,
                    fifth as UpdateCallback,
                )
            }
        }
    }
}
