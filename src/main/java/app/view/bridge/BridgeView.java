package app.view.bridge;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.camera.overlay.PlatformViewRegistry;

/**
 * The view that shows an overlay engine: it holds the engine's drawing texture and is attached
 * to one engine at a time.
 */
public class BridgeView extends FrameLayout {
    public final OpaqueBridgeView renderSurface;
    public PlatformViewRegistry engine;

    public BridgeView(Context context, OpaqueBridgeView renderSurface) {
        super(context);
        this.renderSurface = renderSurface;
        addView(renderSurface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void attachToEngine(PlatformViewRegistry engine) {
        if (this.engine == engine) {
            return;
        }
        if (this.engine != null) {
            dispose();
        }
        this.engine = engine;
    }

    /** Detaches from the engine; the view can be attached again later. */
    public void dispose() {
        engine = null;
    }
}
