/*
 * Cleanup handle returned from a Compose DisposableEffect. When the effect leaves composition or
 * its keys change, dispose removes the FlagsRefreshObserver from the owner's lifecycle, so the
 * observer stops getting events.
 */
package app.relight.debug;

import androidx.compose.runtime.DisposableEffectResult;
import androidx.lifecycle.LifecycleOwner;

public final class LifecycleObserverDisposable implements DisposableEffectResult {
    public final LifecycleOwner lifecycleOwner;
    public final FlagsRefreshObserver observer;

    public LifecycleObserverDisposable(LifecycleOwner lifecycleOwner, FlagsRefreshObserver flagsRefreshObserver) {
        this.lifecycleOwner = lifecycleOwner;
        this.observer = flagsRefreshObserver;
    }

    @Override // androidx.compose.runtime.DisposableEffectResult
    public final void dispose() {
        this.lifecycleOwner.getLifecycle().removeObserver(this.observer);
    }
}
