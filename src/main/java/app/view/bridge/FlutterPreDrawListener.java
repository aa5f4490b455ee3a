/*
 * Holds back drawing of the view until the shared FusionStatus reports drawReady, because
 * returning false from onPreDraw cancels that draw pass. Once ready, it unregisters itself and
 * clears preDrawListener, but only while that field is still set.
 */
package app.view.bridge;

import android.view.ViewTreeObserver;

public final class FlutterPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final FusionStatus host;
    public final BridgeView view;

    public FlutterPreDrawListener(FusionStatus fusionStatus, BridgeView bridgeView) {
        this.host = fusionStatus;
        this.view = bridgeView;
    }

    @Override // android.view.ViewTreeObserver.OnPreDrawListener
    public final boolean onPreDraw() {
        FusionStatus fusionStatus = this.host;
        if (fusionStatus.drawReady && fusionStatus.preDrawListener != null) {
            this.view.getViewTreeObserver().removeOnPreDrawListener(this);
            fusionStatus.preDrawListener = null;
        }
        return fusionStatus.drawReady;
    }
}
