package app.ui.common

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Each dispatchResume runs onResumed once, either at once if resumed or at the next ON_RESUME; repeated
 * calls before then collapse into one run.
 */
class OnResumedObserver(
    val lifecycle: Lifecycle,
    private val onResumed: () -> Any?
) : LifecycleEventObserver {
    var pending = false
    var observing = false

    fun dispatchResume() {
        // A destroyed lifecycle never resumes, so no request is queued.
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) return

        pending = true
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            resumeIfPending()
        } else if (!observing) {
            observing = true
            lifecycle.addObserver(this)
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> resumeIfPending()
            Lifecycle.Event.ON_DESTROY -> {
                pending = false
                stopObserving()
            }

            else -> Unit
        }
    }

    private fun resumeIfPending() {
        if (!pending) return
        // Cleared before the callback so a dispatchResume made from onResumed is not lost.
        pending = false
        stopObserving()
        onResumed()
    }

    private fun stopObserving() {
        if (!observing) return
        observing = false
        lifecycle.removeObserver(this)
    }
}
