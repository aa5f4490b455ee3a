package io.flutter.plugin.platform;

import android.util.SparseArray;
import android.view.View;

/**
 * The platform views an overlay engine composes itself (the second kind of view), by view id
 * (g); n disposes one of them.
 */
public final class h_2 {
    public final SparseArray<View> g = new SparseArray<>();
    public final Disposer n = new Disposer();

    public final class Disposer {
        /** Removes the view with this id from the window and forgets it. */
        public void i(int viewId) {
            View view = g.get(viewId);
            g.remove(viewId);
            i_2.detach(view);
        }
    }
}
