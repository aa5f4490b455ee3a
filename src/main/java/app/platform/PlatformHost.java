/*
 * Contract for a view host driven by the platform layer: it takes display settings and a handler,
 * reports whether it is attached, and accepts callbacks for id lookup, disposal and focus changes.
 */
package app.platform;

import app.camera.creative.BitmapGl;
import app.push.VendorTokenCallback;
import app.view.bridge.BucketCalculator;

public interface PlatformHost {
    void setVisible(boolean visible);
    void setSize(int displayId, int logicalDensity);
    long getViewId(VendorTokenCallback callback);
    void dispose(VendorTokenCallback callback);
    void setHandler(BitmapGl handler);
    void setCursorMode(int mode);
    void applyMetrics(ViewportMetrics metrics, BucketCalculator buckets);
    boolean isAttached();
    void setTransform(double first, double second, int value);
    void setOrientation(int orientation);
    void onFocusChange(VendorTokenCallback callback);
}
