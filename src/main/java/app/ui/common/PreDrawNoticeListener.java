/*
 * A one-shot pre-draw listener. On the first pre-draw of the notice view, it takes the listener
 * stored in the controller, clears that field, and removes the listener from the view's tree
 * observer. It then posts a DispatchRunnable with code 12 to the view. Returning true lets the
 * frame draw.
 */
package app.ui.common;

import ai.ellalin.lumaq.ui.widgets.PermissionUsageNoticeView;

import android.view.View;
import android.view.ViewTreeObserver;

import app.camera.overlay.NoticeVisibilityController;
import app.camera3.DispatchRunnable;

public final class PreDrawNoticeListener implements ViewTreeObserver.OnPreDrawListener {
    public final NoticeVisibilityController holder;

    public PreDrawNoticeListener(NoticeVisibilityController holder) {
        this.holder = holder;
    }

    @Override // android.view.ViewTreeObserver.OnPreDrawListener
    public final boolean onPreDraw() {
        NoticeVisibilityController holder = this.holder;
        PreDrawNoticeListener previousListener = (PreDrawNoticeListener) holder.listener;
        View notice = (PermissionUsageNoticeView) holder.view;
        // The field is cleared before the listener is removed, so the controller never keeps
        // pointing at a listener that is already gone.
        holder.listener = null;
        if (previousListener != null) {
            ViewTreeObserver observer = notice.getViewTreeObserver();
            // Removing a listener through an observer that is no longer alive throws
            // IllegalStateException, so removal is skipped in that case.
            if (observer.isAlive()) {
                observer.removeOnPreDrawListener(previousListener);
            }
        }
        // Posting defers the work until after the current pre-draw pass instead of running it
        // inside the draw.
        notice.post(new DispatchRunnable(holder, 12));
        return true;
    }
}
