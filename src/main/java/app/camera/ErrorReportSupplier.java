/*
 * Builds, on each get call, a fresh ordered map of attributes for a camera recovery event: the
 * camera role name from the boolean flag, the recovery attempt clamped to 0..20, and a reason code
 * derived from the free-form reason string. The reason must be non-null, since startsWith is
 * called on it directly.
 */
package app.camera;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class ErrorReportSupplier implements Supplier {
    public final boolean camera;
    public final int recoveryAttempt;
    public final String reason;

    public ErrorReportSupplier(int recoveryAttempt, String reason, boolean camera) {
        this.camera = camera;
        this.recoveryAttempt = recoveryAttempt;
        this.reason = reason;
    }

    @Override
    public final Object get() {
        Map map = new LinkedHashMap<>();
        map.put("camera_role", CaptureState.cameraRoleName(this.camera));
        // Together with the max on the next line this clamps the attempt into 0..20; for example
        // 35 becomes 20 and -3 becomes 0.
        int attempt = Math.min(20, this.recoveryAttempt);
        map.put("recovery_attempt", Math.max(0, attempt));
        String reason = this.reason;
        String reasonCode;
        // Device errors carry a suffix after the 20-character prefix; for example
        // "camera_device_error_2" gives suffix "2" and code max_cameras_in_use, while a suffix not
        // listed, such as "4", falls to device_error.
        if (reason.startsWith("camera_device_error_")) {
            switch (reason.substring(20)) {
                default: {
                    reasonCode = "device_error";
                    break;
                }
                case "5": {
                    reasonCode = "service_error";
                    break;
                }
                case "3": {
                    reasonCode = "camera_disabled";
                    break;
                }
                case "2": {
                    reasonCode = "max_cameras_in_use";
                    break;
                }
                case "1": {
                    reasonCode = "device_in_use";
                    break;
                }
            }
        } else {
            reasonCode = "outputs_changed";
            // Other reasons are matched by substring in a fixed priority: outputs_changed first,
            // then the surface markers, then unusable_session. Any reason containing "capture"
            // (which also covers still_capture) maps to capture_recovery, and everything else maps
            // to other.
            if (!reason.contains("outputs_changed")) {
                reasonCode = reason.contains("surface_unsupported") ? "direct_output_unsupported" : (reason.contains("surface_exception") ? "direct_output_exception" : (reason.contains("surface_destroyed") ? "surface_destroyed" : (reason.contains("unusable_session") ? "unusable_session" : (!(reason.contains("still_capture") || reason.contains("capture")) ? "other" : "capture_recovery"))));
            }
        }
        map.put("reason_code", reasonCode);
        return map;
    }
}
