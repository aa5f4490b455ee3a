package app.view.bridge;

/**
 * Completes an asynchronous redraw of an overlay surface once the engine shows its UI: the
 * listener removes itself and runs the system's completion.
 */
public final class AlbumItem implements io.flutter.embedding.engine.renderer.j_2.DisplayListener {
    public final SurfaceCallbackAdapter adapter;
    public final Runnable completion;

    public AlbumItem(SurfaceCallbackAdapter adapter, Runnable completion) {
        this.adapter = adapter;
        this.completion = completion;
    }

    @Override
    public void b() {
        io.flutter.embedding.engine.renderer.j_2 renderer = adapter.renderer;
        if (renderer != null) {
            renderer.a.removeIsDisplayingFlutterUiListener(this);
        }
        completion.run();
    }
}
