package app.onboarding;

import android.content.Context;


import java.util.Comparator;
import java.util.function.Supplier;

import ai.ellalin.lumaq.diagnostics.DiagnosticsRegistry;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

/**
 * Builds the attribute value only when get() is called, from the stored object and number.
 */
public final class LazyValueSupplier implements Supplier {
    public final int variant;
    public final Object value;
    public final int number;

    /**
     * This constructor always selects variant 2, the comparator form.
     */
    public LazyValueSupplier(int number, Comparator comparator) {
        this.variant = 2;
        this.number = number;
        this.value = comparator;
    }

    public LazyValueSupplier(Object value, int number, int variant) {
        this.variant = variant;
        this.value = value;
        this.number = number;
    }

    @Override
    public final Object get() {
        // The stored object must match the variant: a String for 0, a Context for 1, and a
        // Comparator for any other value. A mismatch throws ClassCastException.
        switch (this.variant) {
            case 0:
                return MapsKt.mapOf(
                        TuplesKt.to("media_type", (String) this.value),
                        TuplesKt.to("page_index", Integer.valueOf(this.number))
                );
            case 1:
                return DiagnosticsRegistry.buildRuntimeAttributes(
                        (Context) this.value,
                        this.number == 15 ? "critical" : "moderate"
                );
            default:
                // The comparator form was Guava's own top-k collector supplier (Comparators.least /
                // greatest), merged in here by minification; Guava keeps its own and its selector
                // class is not public, so nothing in the app can build this variant.
                throw new IllegalStateException("variant 2 is a library-internal supplier");
        }
    }
}
