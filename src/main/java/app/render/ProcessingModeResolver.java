/*
 * Chooses how a capture is processed from its camera model id and a JPEG flag.
 */
package app.render;

import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

public abstract class ProcessingModeResolver {
    /**
     * Only these three model ids get camera-specific processing.
     */
    public static final Set supportedCameraModels = SetsKt.setOf(new String[]{"cm_002", "cm_003", "cm_004"});

    public static final SourceKind resolveProcessingMode(String cameraModel, boolean jpegEnabled) {
        // Unknown or null models get ProcessedDefault whatever the flag. cm_003 gives
        // ProcessedCameraJpegV1 with jpegEnabled true and RawDng with false.
        if (!CollectionsKt.contains((Iterable) supportedCameraModels, cameraModel)) {
            return SourceKind.ProcessedDefault;
        }
        return jpegEnabled ? SourceKind.ProcessedCameraJpegV1 : SourceKind.RawDng;
    }
}
