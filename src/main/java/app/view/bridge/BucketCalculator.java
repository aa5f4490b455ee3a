/*
 * Forwards a SurfaceHolder's lifecycle to the engine renderer: creation stores the holder's
 * surface, each size change records width and height, and destruction clears the surface and
 * resets the renderer's c flag.
 */
package app.view.bridge;

import android.view.SurfaceHolder;

/** Hands an overlay surface's lifecycle to the engine's renderer. */
public final class BucketCalculator implements SurfaceHolder.Callback {
    public final io.flutter.embedding.engine.renderer.j_2 renderer;

    public BucketCalculator(io.flutter.embedding.engine.renderer.j_2 renderer) {
        this.renderer = renderer;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        renderer.surface = holder.getSurface();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        renderer.width = width;
        renderer.height = height;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the field keeps the renderer from holding a surface the holder has already
        // destroyed.
        renderer.surface = null;
        renderer.c = false;
    }
}
