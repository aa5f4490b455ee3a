/*
 * Passes the created, changed and destroyed surface callbacks straight to the BucketCalculator and
 * ignores the synchronous redraw request. For an asynchronous redraw, it builds an AlbumItem from
 * itself and the completion Runnable and registers it through the renderer's field a. It calls
 * that item's b at once when the renderer's c flag is already set, and it does nothing when
 * renderer is null.
 */
package app.view.bridge;

import android.view.SurfaceHolder;

public final class SurfaceCallbackAdapter implements SurfaceHolder.Callback2 {
    public final io.flutter.plugin.editing.a_2 callback;
    public final BucketCalculator delegate;
    /**
     * Unlike the other fields, this one is not final, so it can be replaced or set to null after
     * construction. surfaceRedrawNeededAsync reads it once into a local and works only with that
     * copy.
     */
    public io.flutter.embedding.engine.renderer.j_2 renderer;
    public final ChromaMode renderTarget;

    public SurfaceCallbackAdapter(BucketCalculator bucketCalculator, ChromaMode chromaMode, io.flutter.embedding.engine.renderer.j_2 flutterRenderer) {
        new io.flutter.embedding.engine.renderer.a_2(this, 3);
        this.callback = new io.flutter.plugin.editing.a_2(this, 21);
        this.delegate = bucketCalculator;
        this.renderer = flutterRenderer;
        this.renderTarget = chromaMode;
    }

    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        this.delegate.surfaceChanged(surfaceHolder, format, width, height);
    }

    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceCreated(SurfaceHolder surfaceHolder) {
        this.delegate.surfaceCreated(surfaceHolder);
    }

    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        this.delegate.surfaceDestroyed(surfaceHolder);
    }

    @Override // android.view.SurfaceHolder.Callback2
    public final void surfaceRedrawNeeded(SurfaceHolder surfaceHolder) {
    }

    @Override // android.view.SurfaceHolder.Callback2
    public final void surfaceRedrawNeededAsync(SurfaceHolder surfaceHolder, Runnable runnable) {
        io.flutter.embedding.engine.renderer.j_2 currentRenderer = this.renderer;
        if (currentRenderer == null) {
            return;
        }
        AlbumItem albumItem = new AlbumItem(this, runnable);
        currentRenderer.a.addIsDisplayingFlutterUiListener(albumItem);
        if (currentRenderer.c) {
            albumItem.b();
        }
    }
}
