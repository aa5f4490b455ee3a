/*
 * Works as a disposable-effect body. It registers a FlagsRefreshObserver for the four flag states
 * on the owner's lifecycle, then returns a LifecycleObserverDisposable holding that owner and
 * observer.
 */
package app.relight.debug

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverEffect(
    val lifecycleOwner: LifecycleOwner,
    val cameraFlagState: MutableState<Boolean>,
    val rawModeImportState: MutableState<Boolean>,
    val rawDngRetentionState: MutableState<Boolean>,
    val fastCaptureState: MutableState<Boolean>
) : Function1<DisposableEffectScope, DisposableEffectResult> {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        val observer = FlagsRefreshObserver(
            cameraFlagState,
            rawModeImportState,
            rawDngRetentionState,
            fastCaptureState
        )
        // If the lifecycle is already resumed, addObserver replays events up to the current state,
        // so the flags are read at once.
        lifecycleOwner.lifecycle.addObserver(observer)
        return LifecycleObserverDisposable(lifecycleOwner, observer)
    }
}
