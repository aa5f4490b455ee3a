/*
 * A Function0 that, when the current input surface has a matching generation, releases its frame
 * and stores a pending geometry built from the given aspect, and schedules a render when a
 * geometry was stored.
 */
package app.camera4;

import ai.ellalin.lumaq.ui.camera.CameraLutPreviewView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ScaleUpdateAction implements Function0 {
    public final CameraLutPreviewView view;
    public final long token;
    public final float scale;
    public final boolean enabled;

    public ScaleUpdateAction(CameraLutPreviewView view, long generation, float scale, boolean enabled) {
        this.view = view;
        this.token = generation;
        this.scale = scale;
        this.enabled = enabled;
    }

    @Override
    public final Object invoke() {
        CameraLutRenderer renderer = this.view.renderer;
        CameraInputSurface currentFrame = renderer.currentFrame;
        // A token that no longer matches the current frame's generation turns the call into a
        // no-op.
        if (currentFrame != null && currentFrame.generation == this.token) {
            renderer.releaseSurfaceFrame();
            long gen = this.token;
            CameraInputConfig config = null;
            if (this.enabled) {
                float aspect = this.scale;
                float absAspect = Math.abs(aspect);
                // NaN fails both tests and infinity exceeds MAX_VALUE. For example, 1.78 passes,
                // while 0, -1.5 or NaN leave config null.
                float maxAspect = Float.MAX_VALUE;
                // Only finite, positive aspects are accepted.
                if (absAspect <= maxAspect && aspect > 0.0f) {
                    config = new CameraInputConfig(gen, aspect);
                }
            }

            // pendingGeometry is overwritten even with null, so an older geometry is cleared when
            // the update is disabled or rejected.
            renderer.pendingGeometry = config;
            if (config != null) {
                renderer.view.scheduleRender();
            }
        }

        return Unit.INSTANCE;
    }
}
