/*
 * Gives callers an AndroidX Lifecycle to observe or query.
 */
package app.view.bridge;

import androidx.lifecycle.Lifecycle;

public interface LifecycleProvider {
    Lifecycle getLifecycle();
}
