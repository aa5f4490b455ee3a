/*
 * A DisposableEffect result whose dispose does nothing, for effects that need no cleanup.
 */
package app.ui.common;

import androidx.compose.runtime.DisposableEffectResult;

public final class NoOpDisposable implements DisposableEffectResult {
    @Override // androidx.compose.runtime.DisposableEffectResult
    public final void dispose() {
    }
}
