/*
 * On dispose, forwards dispose to each listener in the registry, then empties its two view
 * collections and clears the holder's restoration data; detach does nothing.
 */
package app.camera.overlay;

import io.flutter.plugin.platform.h_2;
import io.flutter.plugin.platform.i_2;

import java.util.Iterator;

public final class PlatformViewTeardown implements PlatformViewListener {
    public final PlatformViewRegistry registry;

    public PlatformViewTeardown(PlatformViewRegistry platformViewRegistry) {
        this.registry = platformViewRegistry;
    }

    @Override
    public final void dispose() {
        Iterator it = this.registry.listeners.iterator();
        while (it.hasNext()) {
            ((PlatformViewListener) it.next()).dispose();
        }
        i_2 primaryViews = this.registry.primaryViews;
        // Always takes the key at index 0, so the loop ends only if each call on u takes that key
        // out of k; the same holds for the g and n pair below.
        while (primaryViews.k.size() > 0) {
            int keyAt = primaryViews.k.keyAt(0);
            primaryViews.u.i(keyAt);
        }
        h_2 secondaryViews = this.registry.secondaryViews;
        while (secondaryViews.g.size() > 0) {
            int keyAt = secondaryViews.g.keyAt(0);
            secondaryViews.n.i(keyAt);
        }
        this.registry.holder.restorationData = null;
    }

    @Override
    public final void detach() {
    }
}
