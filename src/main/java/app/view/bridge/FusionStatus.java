package app.view.bridge;

import android.view.ViewTreeObserver;

/** Holds an overlay view's first draw until the engine has shown its first frame. */
public final class FusionStatus {
    public boolean drawReady;
    public ViewTreeObserver.OnPreDrawListener preDrawListener;
}
