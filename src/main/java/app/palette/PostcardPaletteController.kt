/*
 * Serves several unrelated callbacks from one object, and what it works on depends on the method
 * called. [target] is cast to the settings activity for the account callbacks, to the preference
 * store for the overlay count, to a shared key-event reply, or to the current palette state.
 * [flag] is the only other state; each path reads it and some paths set it, which makes the
 * overlay and key-event paths one-shot per instance.
 */
package app.palette

import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.diagnostics.UploadResult
import ai.ellalin.lumaq.ui.settings.LumaQSettingsActivity
import ai.ellalin.network.camera.CameraApiException
import android.view.KeyEvent
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.camera6.OverlayControl
import app.devicemodel.RelightSyncHelper
import app.prefs2.PreferenceStore
import app.relight.debug.AuthCallback
import app.ui.common.NetworkUtils
import app.util.ToastUtils

/**
 * Holds a [flag] and a [target]; each method reads [target] as the object it works on
 * (settings activity, preference store, key event reply or the current [PostcardPaletteState]).
 */
class PostcardPaletteController() : AuthCallback, OverlayControl {
    /**
     * Backing field for flag.
     */
    @JvmField var callbackInvoked: Boolean = false
    var flag: Boolean
        get() = callbackInvoked
        set(value) { callbackInvoked = value }
    /**
     * Untyped; each method casts it to the type it needs, so the wrong type fails with
     * ClassCastException.
     */
    @JvmField var target: Any? = null

    constructor(flag: Boolean, target: String?) : this() {
        this.flag = flag
        this.target = target
    }

    /**
     * When flag is set, the error is treated as a failed account deletion and tracked with its
     * type and message; the logout path is not tracked.
     */
    override fun onError(error: CameraApiException) {
        val activity = target as LumaQSettingsActivity
        val isDeleteAccount = flag
        if (isDeleteAccount) {
            AnalyticsTracker.track(
                AnalyticsEvent.DELETE_ACCOUNT_RESULT,
                AnalyticsTracker.params("result", "fail", "error_code", error.type, "error_msg", error.message),
            )
        }
        // When the network error handler takes the error, no toast is shown.
        if (NetworkUtils.handleNetworkError(activity, error, true)) {
            return
        }
        val messageRes =
            if (isDeleteAccount) R.string.login_cancel_account_failed else R.string.login_logout_failed
        ToastUtils.showToast(activity, activity.getString(messageRes), 0)
    }

    /**
     * Tracks success only for account deletion, then recreates the activity in both cases.
     */
    override fun onSuccess() {
        val activity = target as LumaQSettingsActivity
        if (flag) {
            AnalyticsTracker.track(AnalyticsEvent.DELETE_ACCOUNT_RESULT, AnalyticsTracker.params("result", "success"))
        }
        activity.recreate()
    }

    /**
     * Counts at most one showing per instance. When flag is false and the stored count is below 3,
     * it sets flag and stores count + 1, capped at 3. A count of 1 becomes 2; at 3 nothing is
     * written.
     */
    override fun hide() {
        val store = target as PreferenceStore
        if (!flag) {
            var shownCount = 0
            try {
                shownCount = store.preferences.getInt("creative_gameplay_shown_count", 0)
            } catch (e: ClassCastException) {
                // A value stored with another type counts as never shown.
            }
            // A negative stored count is treated as 0.
            val current = shownCount.coerceAtLeast(0)
            if (current < 3) {
                flag = true
                val next = (current + 1).coerceAtMost(3)
                store.preferences.edit().putInt("creative_gameplay_shown_count", next.coerceIn(0, 3)).commit()
            }
        }
    }

    /**
     * Reports showing only while this instance has not been hidden and the stored count is below
     * 3. Once hide() sets flag, it always returns false.
     */
    override fun isShowing(): Boolean {
        if (!flag) {
            val store = target as PreferenceStore
            var shownCount = 0
            try {
                shownCount = store.preferences.getInt("creative_gameplay_shown_count", 0)
            } catch (e: ClassCastException) {
                // A value stored with another type counts as never shown.
            }
            if (shownCount.coerceAtLeast(0) < 3) {
                return true
            }
        }
        return false
    }

    /**
     * One-shot per instance: a second call throws. Several instances share one reply; each call
     * decrements its pending count and ORs in its own answer. The last call dispatches the key to
     * the input only if no call handled it. Example: counter 2 with answers false then false goes
     * to 1, then 0 unhandled, so the key is dispatched.
     */
    fun onKeyEventHandled(canHandleEvent: Boolean) {
        if (flag) {
            throw IllegalStateException("The onKeyEventHandledCallback should be called exactly once.")
        }
        flag = true
        val reply = target as UploadResult
        val remaining = --reply.rejectedCount
        val handled = canHandleEvent or reply.done
        reply.done = handled
        if (remaining == 0 && !handled) {
            (reply.result as RelightSyncHelper).dispatchKeyToInput(reply.callbackLatch as KeyEvent)
        }
    }

    fun selectCards(cards: List<Int>, source: ColorMatchType): PostcardPaletteState {
        // Requires exactly three distinct colours, each taken from PaletteExtractor.PALETTE.
        require(cards.size == 3 && cards.distinct().size == 3 && cards.all { it in PaletteExtractor.PALETTE })
        // Replaces the state only when flag is set and the current state was not picked manually;
        // the first card becomes the active colour. Otherwise target is returned unchanged, so it
        // must already hold a PostcardPaletteState.
        if (flag && !(target as PostcardPaletteState).manuallySelected) {
            target = PostcardPaletteState(cards.toList(), cards.first(), false, source)
        }
        return target as PostcardPaletteState
    }

    companion object {
        /**
         * Initial state: DEFAULT_PALETTE with its first card active, not manually selected, and
         * with a FALLBACK source.
         */
        @JvmStatic
        fun defaultState() = PostcardPaletteState(
            PaletteExtractor.DEFAULT_PALETTE,
            PaletteExtractor.DEFAULT_PALETTE.first(),
            false,
            ColorMatchType.FALLBACK,
        )
    }
}
