package io.flutter.embedding.engine.renderer;

/**
 * A renderer UI listener of an overlay surface (kind 3). The surface needs no work of its own when
 * the UI shows: its pending redraws complete through their own listeners (app.view.bridge.AlbumItem).
 */
public final class a_2 implements j_2.DisplayListener {
    public final Object target;
    public final int kind;

    public a_2(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void b() {
    }
}
