/*
 * Shows the permission notice view and watches it with a pre-draw listener while visible. For that
 * time it marks this controller as a blocking owner in UpdatePopupGate. hide undoes everything
 * show sets, and the BaseActivity constructor instead fills the fields as engine settings for
 * EngineGroup.createEngine.
 */
package app.camera.overlay;

import android.view.View;
import android.view.ViewTreeObserver;

import ai.ellalin.lumaq.ui.widgets.PermissionUsageNoticeView;
import app.ui.common.PreDrawNoticeListener;
import app.update.UpdatePopupGate;
import ui.BaseActivity;

/**
 * Shows and hides a notice view; the second constructor reuses the fields as engine-creation settings.
 */
public final class NoticeVisibilityController {
    public final Object view;
    public boolean visible;
    public boolean animating;
    public Object onShow;
    public Object onHide;
    public Object listener;

    public NoticeVisibilityController(final PermissionUsageNoticeView view) {
        this.view = view;
    }

    public boolean show(final Runnable onShow, final Runnable onHide) {
        PermissionUsageNoticeView target = (PermissionUsageNoticeView) view;
        // Calling show again while visible returns false and keeps the first callbacks.
        if (visible) return false;
        visible = true;
        UpdatePopupGate.setBlockingOwner(this, true);
        animating = false;
        this.onShow = onShow;
        this.onHide = onHide;
        target.setVisibility(View.VISIBLE);
        ViewTreeObserver obs = target.getViewTreeObserver();
        // The listener is attached only to a live observer; invalidate then requests a draw so a
        // pre-draw pass follows.
        if (obs.isAlive()) {
            PreDrawNoticeListener preDrawListener = new PreDrawNoticeListener(this);
            listener = preDrawListener;
            obs.addOnPreDrawListener(preDrawListener);
            target.invalidate();
            return true;
        }
        // With a dead observer, onHide is captured before hide clears it and runs after the view
        // is gone; show then returns false.
        Runnable h = (Runnable) this.onHide;
        hide();
        if (h != null) h.run();
        return false;
    }

    public void hide() {
        PermissionUsageNoticeView target = (PermissionUsageNoticeView) view;
        PreDrawNoticeListener l = (PreDrawNoticeListener) listener;
        listener = null;
        if (l != null) {
            ViewTreeObserver obs = target.getViewTreeObserver();
            // A dead observer would throw on removal, so removal is skipped; the field is already
            // cleared either way.
            if (obs.isAlive()) obs.removeOnPreDrawListener(l);
        }
        visible = false;
        UpdatePopupGate.setBlockingOwner(this, false);
        animating = false;
        onShow = null;
        onHide = null;
        target.setVisibility(View.GONE);
    }

    /**
     * Engine-settings form: visible true and animating false become waitForMetadata and
     * restoreState, and view holds the owner used as the context.
     */
    public NoticeVisibilityController(final BaseActivity owner) {
        visible = true;
        animating = false;
        this.view = owner;
    }
}
