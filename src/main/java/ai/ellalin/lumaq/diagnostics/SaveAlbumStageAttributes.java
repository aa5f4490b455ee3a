/*
 * Lazily builds the save_system_album stage map from an input kind and a byte count.
 */
package ai.ellalin.lumaq.diagnostics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/** Deferred attributes for the system album save stage. */
public final class SaveAlbumStageAttributes implements Supplier<Map<String, Object>> {
    public final String inputKind;
    public final long inputBytes;

    public SaveAlbumStageAttributes(String inputKind, long inputBytes) {
        this.inputKind = inputKind;
        this.inputBytes = inputBytes;
    }

    @Override
    public Map<String, Object> get() {
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put("stage_id", "save_system_album");
        // inputKind is stored unsanitized.
        attributes.put("input_kind", inputKind);
        // Clamped to 0..MAX_BYTES, so -1 becomes 0 and a 300 MiB input is reported as 256 MiB.
        attributes.put("input_bytes", Math.max(0L, Math.min(MediaPipelineTelemetry.MAX_BYTES, inputBytes)));
        return attributes;
    }
}
