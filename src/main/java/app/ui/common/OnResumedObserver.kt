package app.ui.common

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Each tryResume runs onResumed once, either at once if resumed or at the next ON_RESUME; repeated
 * calls before then collapse into one run.
 */
class OnResumedObserver(
    private val lifecycle: Lifecycle,
    private val onResumed: () -> Unit
) : LifecycleEventObserver {
    private var pendingResume = false
    private var observing = false

    fun tryResume() {
        // A destroyed lifecycle never resumes, so no request is queued.
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) return

        pendingResume = true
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
                pendingResume = false
                stopObserving()
            }

            else -> Unit
        }
    }

    private fun resumeIfPending() {
        if (!pendingResume) return
        // Cleared before the callback so a tryResume made from onResumed is not lost.
        pendingResume = false
        stopObserving()
        onResumed()
    }

    private fun stopObserving() {
        if (!observing) return
        observing = false
        lifecycle.removeObserver(this)
    }
}
