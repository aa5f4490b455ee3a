/*
 * Captures seven camera output and preview flags at construction. On each get it returns them as a
 * new insertion-ordered map keyed by snake_case names, with the facing flag turned into a role
 * name by CaptureState.cameraRoleName.
 */
package app.camera;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class CameraStateSnapshot implements Supplier<Object> {
    public final boolean frontCamera;
    public final boolean directOutput;
    public final boolean yuvOutput;
    public final boolean jpegOutput;
    public final boolean rawOutput;
    public final boolean wideColor;
    public final boolean previewPaused;

    public CameraStateSnapshot(
            boolean frontCamera,
            boolean directOutput,
            boolean yuvOutput,
            boolean jpegOutput,
            boolean rawOutput,
            boolean wideColor,
            boolean previewPaused) {
        this.frontCamera = frontCamera;
        this.directOutput = directOutput;
        this.yuvOutput = yuvOutput;
        this.jpegOutput = jpegOutput;
        this.rawOutput = rawOutput;
        this.wideColor = wideColor;
        this.previewPaused = previewPaused;
    }

    @Override
    public Object get() {
        // A new LinkedHashMap per call keeps keys in put order and gives each caller its own copy.
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("camera_role", CaptureState.cameraRoleName(frontCamera));
        fields.put("direct_output", directOutput);
        fields.put("yuv_output", yuvOutput);
        fields.put("jpeg_output", jpegOutput);
        fields.put("raw_output", rawOutput);
        fields.put("wide_color", wideColor);
        fields.put("preview_paused", previewPaused);
        // fallback_code is fixed at none for every snapshot built here.
        fields.put("fallback_code", "none");
        return fields;
    }
}
