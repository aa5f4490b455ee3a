/*
 * Holds a kotlin Lazy over DispatchSupplier(12), built only on first access.
 */
package app.camera2;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class LazyWriterHolder {
    public static final Lazy lazyWriter = LazyKt.lazy(new androidx.compose.runtime.tooling.DispatchSupplier(12));
}
