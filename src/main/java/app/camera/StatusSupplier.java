/*
 * Supplies flash diagnostics from the owning CaptureState for the stored reason.
 */
package app.camera;

import java.util.function.Supplier;

public final class StatusSupplier implements Supplier {
    public final int kind;
    public final CaptureState owner;
    public final String reason;

    public StatusSupplier(CaptureState owner, String reason, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.reason = reason;
    }

    @Override
    public final Object get() {
        // Every kind, whether 0, 1 or any other value, makes the same
        // buildFlashDiagnostics("none", reason, false) call; kind 0 falls through to the return
        // after the switch.
        switch (this.kind) {
            default: {
                return this.owner.buildFlashDiagnostics("none", this.reason, false);
            }
            case 1: {
                return this.owner.buildFlashDiagnostics("none", this.reason, false);
            }
            case 0: 
        }
        return this.owner.buildFlashDiagnostics("none", this.reason, false);
    }
}
