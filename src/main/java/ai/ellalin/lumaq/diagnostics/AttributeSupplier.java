package ai.ellalin.lumaq.diagnostics;

import java.util.function.Supplier;

/**
 * Supplies the runtime-context attributes for a lifecycle event.
 */
public final class AttributeSupplier implements Supplier {

    public final int arm;
    public final LifecycleDiagnosticsObserver observer;

    public AttributeSupplier(LifecycleDiagnosticsObserver observer, int arm) {
        this.arm = arm;
        this.observer = observer;
    }

    @Override
    public final Object get() {
        // Platform facts are read on every get() call, not at construction, so each call reflects
        // the device state at that moment.
        return DiagnosticsRegistry.buildRuntimeAttributes(
                this.observer.context,
                /* lifecycle events always report the "normal" memory pressure level */
                "normal");
    }
}
