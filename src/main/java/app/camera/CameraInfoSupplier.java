/*
 * Builds an ordered diagnostics map for a capture whenever get() is called. The map holds the
 * camera role derived from the front flag, the RAW request flag, and the flash mode. The remaining
 * entries are fixed values.
 */
package app.camera;

import java.util.LinkedHashMap;
import java.util.Set;
import java.util.function.Supplier;

public final class CameraInfoSupplier implements Supplier {
    public final boolean isFront;
    public final boolean rawRequested;
    public final String flashMode;

    public CameraInfoSupplier(String flashMode, boolean isFront, boolean rawRequested) {
        this.isFront = isFront;
        this.rawRequested = rawRequested;
        this.flashMode = flashMode;
    }

    @Override
    public final Object get() {
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        linkedHashMap.put("camera_role", CaptureState.cameraRoleName(isFront));
        linkedHashMap.put("raw_requested", Boolean.valueOf(rawRequested));
        linkedHashMap.put("raw_carrier", Boolean.FALSE);
        // The flash mode is passed through only when CaptureState.flashModes contains it; any
        // other mode is reported as "unknown".
        String mode = "unknown";
        Set set = CaptureState.flashModes;
        if (set.contains(flashMode)) {
            mode = flashMode;
        }
        linkedHashMap.put("flash_mode", mode);
        linkedHashMap.put("fallback_code", "none");
        linkedHashMap.put("reason_code", "accepted");
        return linkedHashMap;
    }
}
