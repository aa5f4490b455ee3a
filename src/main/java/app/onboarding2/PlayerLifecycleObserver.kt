/*
 * Maps host lifecycle events onto shared state. Kind 0 writes whether the host is resumed; any
 * other kind starts and stops the camera view held in the state.
 */
package app.onboarding2

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.relight.QrCameraView

internal class PlayerLifecycleObserver(
    private val state: MutableState<Any?>,
    private val kind: Int,
) : LifecycleEventObserver {
    override fun onStateChanged(
        source: LifecycleOwner,
        event: Lifecycle.Event,
    ) {
        when (kind) {
            // ON_CREATE and ON_START leave the value untouched, so playback waits for ON_RESUME.
            0 -> when (event) {
                Lifecycle.Event.ON_RESUME -> state.value = true
                Lifecycle.Event.ON_PAUSE,
                Lifecycle.Event.ON_STOP,
                Lifecycle.Event.ON_DESTROY,
                -> state.value = false
                else -> Unit
            }
            else -> when (event) {
                // A null holder makes both calls no-ops.
                Lifecycle.Event.ON_START -> (state.value as QrCameraView?)?.start()
                Lifecycle.Event.ON_STOP -> (state.value as QrCameraView?)?.stop()
                else -> Unit
            }
        }
    }
}
