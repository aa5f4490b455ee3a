/*
 * Defers building the runtime attributes of an environment snapshot until get is called. At that
 * point DiagnosticsRegistry builds them from the held context and the fixed "normal" value.
 */
package ai.ellalin.lumaq.diagnostics;

import android.content.Context;

import java.util.function.Supplier;

/** The runtime attributes of the environment snapshot emitted at install. */
public final class BootstrapContextSupplier implements Supplier {
    public final Context context;
    public final int kind;

    public BootstrapContextSupplier(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public Object get() {
        return DiagnosticsRegistry.buildRuntimeAttributes(context, "normal");
    }
}
