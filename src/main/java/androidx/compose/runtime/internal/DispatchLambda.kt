package androidx.compose.runtime.internal

import ai.ellalin.network.camera.CameraAppVersionOffer
import android.app.Activity
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.updateChangedFlags
import debug.magicIdentifierRow
import postcard.AppVersionUpdateContent
import app.update.DismissHandler
import app.update.OfferState
import app.update.UpdateCallback
import app.update.UpdatePopupController

/**
 * Which arguments are read, and as what type, depends on kind. A wrong cast throws
 * ClassCastException when invoked.
 */
class DispatchLambda(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val fifth: Any?,
    val changedFlags: Int,
    val kind: Int
) : Function2<Any?, Any?, Any?> {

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

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {
            0 -> {
        val composer = p1 as Composer
        val changed = p2 as Int
        return ComposableLambdaImpl.n(
            first as ComposableLambdaImpl,
            second,
            third,
            fourth,
            fifth,
            changedFlags,
            composer as Composer,
            changed as Int
        )
            }
            1 -> {
        val composer = p1 as Composer
        p2 as Int
        magicIdentifierRow(
            title = first as String,
            value = second as String,
            explanation = third as String,
            copyDescription = fourth as String,
            onCopy = fifth as (String) -> Unit,
            composer = composer,
            changed = updateChangedFlags(changedFlags or 0b1)
        )
        return Unit
            }
            else -> {
        val composer = p1 as Composer
        val changed = p2 as Int
        // The body is skipped only when the low two bits equal 0b10 and the composer allows
        // skipping. Otherwise it runs in full.
        if (composer.shouldExecute(changed and 0b11 != 0b10, changed and 0b1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -548964655,
                    changed,
                    -1,
                    "ai.ellalin.lumaq.update.AppUpdatePresenter.createContent.<anonymous>.<anonymous> (AppUpdatePresenter.kt:200)"
                )
            }
            // Offer fields are read on every execution, so the content always shows the current
            // offer.
            val offer: CameraAppVersionOffer = (first as OfferState).offer
            val title: String = offer.title
            val appVersion: String = offer.appVersion
            val releaseNotes: String = offer.releaseNotes
            val force = offer.isForce
            // The state must hold a Boolean, or this cast throws.
            val visible = (second as MutableState<*>).value as Boolean
            val dismiss = run {
                // The changed and changedInstance calls always run before the check. This keeps
                // them in the same order on every composition.
                val dismissKey = composer.changed(changedFlags)
                val dismissController = composer.changedInstance(third as UpdatePopupController)
                var mutableState = composer.rememberedValue()
                // A new handler is remembered only when changedFlags or the controller instance
                // changed, or when the slot is still empty.
                if ((dismissKey or dismissController) or (mutableState == Composer.Companion.Empty)) {
                    mutableState = DismissHandler(changedFlags, third as UpdatePopupController)
                    composer.updateRememberedValue(mutableState)
                }
                mutableState as Function0<Unit>
            }
            val callback = run {
                val callbackKey = composer.changed(changedFlags)
                val callbackController = composer.changedInstance(third as UpdatePopupController)
                val callbackVisible = composer.changed(second as MutableState<*>)
                val callbackModel = composer.changedInstance(first as OfferState)
                val callbackActivity = composer.changedInstance(fourth as Activity)
                var mutableState = composer.rememberedValue()
                // Any change in the five keys, or an empty slot, replaces the remembered callback.
                // Otherwise the old instance is reused.
                if (((callbackKey or callbackController) or callbackVisible) or ((callbackModel or callbackActivity) or (mutableState == Composer.Companion.Empty)) ) {
                    mutableState = UpdateCallback(changedFlags, third as UpdatePopupController, second as MutableState<*>, first as OfferState, fourth as Activity)
                    composer.updateRememberedValue(mutableState)
                }
                mutableState as Function0<Unit>
            }
            AppVersionUpdateContent(
                title = title,
                versionName = appVersion,
                notes = releaseNotes,
                force = force,
                visible = visible,
                onDismiss = dismiss,
                onUpdate = callback,
                onDownload = fifth as UpdateCallback,
                composer = composer,
                changed = 0,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing changed, so the previously emitted content is kept.
            composer.skipToGroupEnd()
        }
        return Unit
            }
        }
    }
}
