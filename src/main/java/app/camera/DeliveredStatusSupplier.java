/*
 * Defers building the flash diagnostics until get() runs. At that point it passes the stored
 * stage, the RAW flag and the fixed status "delivered" to CaptureState.buildFlashDiagnostics and
 * returns that call's result.
 */
package app.camera;

import java.util.function.Supplier;

public final class DeliveredStatusSupplier implements Supplier {

    public DeliveredStatusSupplier(CaptureState reporter, boolean withRaw, String stage) {
        this.reporter = reporter;
        this.withRaw = withRaw;
        this.stage = stage;
    }

    @Override
    public final Object get() {
        CaptureState captureState = this.reporter;
        boolean isWithRaw = this.withRaw;
        String stage = this.stage;

        String str = "delivered";
        return captureState.buildFlashDiagnostics(stage, str, isWithRaw);
    }

    public final CaptureState reporter;
    public final boolean withRaw;
    public final String stage;
}
