/*
 * Freezes the camera role, the raw and still-output request flags and the recovery attempt count,
 * and returns them as a fresh ordered map on each get.
 */
package app.camera;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class RecoveryStateSnapshot implements Supplier<Object> {
    public final boolean frontCamera;
    public final boolean rawRequested;
    public final boolean stillRequested;
    public final int recoveryAttempt;

    public RecoveryStateSnapshot(
            boolean frontCamera,
            boolean rawRequested,
            boolean stillRequested,
            int recoveryAttempt) {
        this.frontCamera = frontCamera;
        this.rawRequested = rawRequested;
        this.stillRequested = stillRequested;
        this.recoveryAttempt = recoveryAttempt;
    }

    @Override
    public Object get() {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("camera_role", CaptureState.cameraRoleName(frontCamera));
        fields.put("raw_requested", rawRequested);
        fields.put("still_output_requested", stillRequested);
        // Clamped to 0..20: an attempt of -3 reports 0, 25 reports 20 and 7 stays 7.
        fields.put("recovery_attempt", Math.max(0, Math.min(20, recoveryAttempt)));
        return fields;
    }
}
