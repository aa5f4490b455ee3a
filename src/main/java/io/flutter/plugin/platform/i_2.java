package io.flutter.plugin.platform;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * The platform views an overlay engine shows, by view id (k); u disposes one of them.
 */
public final class i_2 {
    public final SparseArray<View> k = new SparseArray<>();
    public final Disposer u = new Disposer();

    /** Takes every view out of the window; with forget, the views are disposed as well. */
    public void d(boolean forget) {
        for (int index = 0; index < k.size(); index++) {
            detach(k.valueAt(index));
        }
        if (forget) {
            k.clear();
        }
    }

    static void detach(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public final class Disposer {
        /** Removes the view with this id from the window and forgets it. */
        public void i(int viewId) {
            View view = k.get(viewId);
            k.remove(viewId);
            detach(view);
        }
    }
}
