/*
 * Describes one post-processing step: its label, description, file extension and output hints,
 * plus process, which runs a filter request through a CaptureRenderer.
 */
package app.render;

import app.image.CaptureRenderer;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;

public interface ProcessingStep {
    String getDescription();

    String getFileExtension();

    String getLabel();

    /**
     * Callers must handle every listed checked exception, from I/O and JSON errors to interrupted
     * or failed concurrent work.
     */
    PostProcessResult process(CameraModeFilterRequest request, CaptureRenderer renderer) throws IOException, CloneNotSupportedException, InterruptedException, NoSuchAlgorithmException, ExecutionException, JSONException;

    CameraPostProcessResourceHints getOutput();
}
