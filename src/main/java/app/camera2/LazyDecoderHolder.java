/*
 * Holds a kotlin Lazy over DispatchSupplier(10), built only on first access.
 */
package app.camera2;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class LazyDecoderHolder {
    public static final Lazy lazyDecoder = LazyKt.lazy(new androidx.compose.runtime.tooling.DispatchSupplier(10));
}
