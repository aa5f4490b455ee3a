/*
 * Wraps a CameraClientAuthBootstrapContext so it can be passed wherever a Supplier is expected,
 * returning that context from get().
 */
package ai.ellalin.network.camera;

import java.util.function.Supplier;

public final class CameraClientAuthSupplier implements Supplier {
    public final int mode;
    public final CameraClientAuthBootstrapContext context;

    public CameraClientAuthSupplier(
            CameraClientAuthBootstrapContext context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final Object get() {
        // Both branches return the stored context unchanged, so mode has no effect on the result.
        switch (this.mode) {
            case 0:
                return context;
            default:
                return context;
        }
    }
}
