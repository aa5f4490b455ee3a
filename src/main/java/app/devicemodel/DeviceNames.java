/*
 * Keeps shared device-name helpers: a fixed list of system property keys, two lazily built
 * providers, and a function that tidies a model name string.
 */
package app.devicemodel;

import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class DeviceNames {
    public static final DeviceNames INSTANCE = new DeviceNames();
    public static final List marketNameProperties = CollectionsKt.listOf((Object[]) new String[]{"ro.vendor.oplus.market.name", "ro.product.oplus.market.name", "ro.vivo.market.name", "ro.config.marketing_name", "ro.product.marketname", "ro.product.vendor.marketname", "ro.product.odm.marketname", "ro.product.system.marketname", "ro.product.system_ext.marketname", "ro.product.product.marketname", "ro.vendor.product.marketname"});
    /**
     * PUBLICATION mode lets several threads run the initializer at the same time, but only the
     * first value stored is returned to every caller from then on.
     */
    public static final Lazy marketNameProvider = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, new androidx.compose.runtime.tooling.DispatchSupplier(23));
    public static final Lazy brandNameProvider = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, new androidx.compose.runtime.tooling.DispatchSupplier(24));

    public static String normalizeModelName(String str) {
        // Trims both ends, collapses each run of whitespace to a single space, and only then keeps
        // at most 128 characters. For example, "  Pixel\t 8  Pro " becomes "Pixel 8 Pro".
        return StringsKt.take(new Regex("\\s+").replace(StringsKt.trim(str).toString(), " "), 128);
    }
}
