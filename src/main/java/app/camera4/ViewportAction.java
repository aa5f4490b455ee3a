/*
 * A Function0 that, if its generation still matches the preview view's and the EGL surface is
 * ready, records the output size, sets the GL viewport to that size and schedules a render.
 */
package app.camera4;

import ai.ellalin.lumaq.ui.camera.CameraLutPreviewView;

import android.opengl.GLES20;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;

public final class ViewportAction implements Function0 {
    public final long token;
    public final CameraLutPreviewView view;
    public final int width;
    public final int height;

    public ViewportAction(long generation, CameraLutPreviewView view, int width, int height) {
        this.token = generation;
        this.view = view;
        this.width = width;
        this.height = height;
    }

    @Override
    public final Object invoke() {
        long gen = this.token;
        CameraLutPreviewView self = this.view;
        int w = this.width;
        int h = this.height;
        if (gen == self.generation && self.eglState.surfaceReady) {
            CameraLutRenderer renderer = self.renderer;
            // Sizes are raised to at least 1, so a width of 0 or below becomes 1 and the viewport
            // never has an empty side.
            renderer.outputWidth = RangesKt.coerceAtLeast(w, 1);
            renderer.outputHeight = RangesKt.coerceAtLeast(h, 1);
            GLES20.glViewport(0, 0, renderer.outputWidth, renderer.outputHeight);
            self.scheduleRender();
        }

        return Unit.INSTANCE;
    }
}
