/*
 * Shows a swipe hint view and hides it again after 2000 ms through a delayed main-thread callback.
 * The generation field goes up on every show and every hide, and show passes its new value to the
 * scheduled hide action. The pending field holds the dispatcher that wraps that scheduled
 * callback, so hide, or a repeated show, can remove it before anything replaces it. The fields are
 * typed Any? because the constructors store different things in them: one puts the hint view into
 * display, and another puts a timestamp there and an unmodifiable copy of a set into pending.
 */
package app.camera

import ai.ellalin.lumaq.ui.widgets.MainPagePreviewSwipeHintView
import android.view.View
import android.view.ViewParent
import app.album2.DeferredActionRunnable
import app.camera6.AnimationEndAction
import app.camera6.CameraModeSelectionRequest
import app.postcard.CallbackDispatcher
import app.util.ThreadPools
import java.time.Instant
import java.util.Collections
import java.util.HashSet

class SwipeHintController {
    @JvmField
    var generation: Long = 0L

    @JvmField
    var display: Any? = null

    @JvmField
    var pending: Any? = null

    constructor(display: MainPagePreviewSwipeHintView) {
        this.display = display
    }

    constructor(generation: Long, timestamp: Instant?, entries: Set<*>) {
        this.generation = generation
        display = timestamp
        // Entries are copied into a new HashSet before wrapping, so later changes to the caller's
        // set do not show through.
        pending = Collections.unmodifiableSet(HashSet<Any?>(entries))
    }

    constructor()

    fun hide() {
        // Incremented before the scheduled callback is removed, so any hide action already queued
        // holds an older generation value.
        generation++
        (pending as CallbackDispatcher?)?.let { ThreadPools.removeMainCallbacks(it.target as DeferredActionRunnable) }
        pending = null
        (display as MainPagePreviewSwipeHintView).hide()
    }

    /**
     * Prefers the label of a pending CameraModeSelectionRequest; with pending null or the label
     * null, it falls back to display read as a String.
     */
    fun currentLabel(): String? {
        val request = pending as CameraModeSelectionRequest?
        if (request != null) {
            val label = request.label
            if (label != null) {
                return label
            }
        }
        return display as String?
    }

    fun show(onPresented: Runnable) {
        val view: View = display as MainPagePreviewSwipeHintView
        // Returns without scheduling an auto-hide when the view could not be seen anyway.
        if (!view.isAttachedToWindow || view.windowVisibility != View.VISIBLE) {
            return
        }
        // Every ancestor must be visible and not fully transparent.
        var parent: ViewParent? = view.parent
        // The walk ends at the window root, which is a ViewParent but not a View.
        while (parent is View) {
            if (parent.visibility != View.VISIBLE || parent.alpha <= 0.0f) {
                return
            }
            parent = parent.parent
        }
        view.visibility = View.VISIBLE
        view.alpha = 0.8f
        view.bringToFront()

        (pending as CallbackDispatcher?)?.let { ThreadPools.removeMainCallbacks(it.target as DeferredActionRunnable) }

        // Pre-increment: with generation at 4, both the field and presentation become 5, and the
        // hide action receives 5.
        val presentation = ++generation
        onPresented.run()
        val hide = AnimationEndAction(this, presentation, 3)
        val next = DeferredActionRunnable(hide, 15)
        ThreadPools.postToMainDelayed(next, AUTO_HIDE_DELAY_MS)
        // Kept so that hide() or the next show() can cancel this exact callback.
        pending = CallbackDispatcher(next, 6)
    }

    companion object {
        private const val AUTO_HIDE_DELAY_MS = 2000L

        /**
         * Generation 0, no timestamp and an empty entry set.
         */
        @JvmStatic
        fun empty(): SwipeHintController = SwipeHintController(0L, null, Collections.EMPTY_SET)
    }
}
