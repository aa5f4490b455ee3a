package io.flutter.embedding.engine.renderer;

import android.view.Surface;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The renderer of an overlay engine: the surface it draws into and whether its UI is showing (c);
 * a holds the listeners told when the UI shows.
 */
public final class j_2 {
    public final Listeners a = new Listeners();
    public boolean c;
    public Surface surface;
    public int width;
    public int height;

    /** Marks the UI as shown and tells the listeners. */
    public void onUiDisplayed() {
        c = true;
        for (DisplayListener listener : a.listeners) {
            listener.b();
        }
    }

    /** Told when the engine shows its UI. */
    public interface DisplayListener {
        void b();
    }

    public static final class Listeners {
        final CopyOnWriteArraySet<DisplayListener> listeners = new CopyOnWriteArraySet<>();

        public void addIsDisplayingFlutterUiListener(DisplayListener listener) {
            listeners.add(listener);
        }

        public void removeIsDisplayingFlutterUiListener(DisplayListener listener) {
            listeners.remove(listener);
        }
    }
}
