/*
 * Shared touch handler for the settings panel. In mode 0, used for every instance
 * MoreSettingsController creates, it lets a downward drag move the blur view while the panel is
 * OPEN. On release it either dismisses the panel or snaps it back. Any other mode turns raw
 * touches into a press state and a click on the touched view.
 */
package app.gallery;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.camera6.PanelState;
import app.util.Logger;

public final class PanelTouchListener implements View.OnTouchListener {
    public final int mode;
    public final MoreSettingsController panel;

    public PanelTouchListener(MoreSettingsController controller, int i) {
        this.mode = i;
        this.panel = controller;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (mode) {
            case 0: {
                MoreSettingsController panel = this.panel;
                View rootView = panel.blurView;
                // With no blur view, or when the panel is not OPEN, it returns false so the view's
                // normal touch handling runs.
                if (rootView == null || panel.stateHolder.b_4 != PanelState.OPEN) {
                    return false;
                }
                int action = event.getActionMasked();
                // ACTION_DOWN only records the start point and returns false, so grid items still
                // receive the press.
                if (action == 0) {
                    panel.touchStartY = event.getRawY();
                    panel.touchStartX = event.getRawX();
                    panel.dragging = false;
                    return false;
                }
                // A move counts as a drag only when it goes down more than 8 dp and more
                // vertically than horizontally. For example, deltaY 30 px with deltaX 40 px is not
                // a drag.
                if (action == 2) {
                    float deltaY = event.getRawY() - panel.touchStartY;
                    float deltaX = Math.abs(event.getRawX() - panel.touchStartX);
                    if (deltaY <= panel.dpToPx(8) || deltaY <= deltaX) {
                        return false;
                    }
                    panel.dragging = true;
                    rootView.setTranslationY(deltaY);
                    return true;
                }
                // Only ACTION_UP (1) and ACTION_CANCEL (3) end a drag; any other action is logged
                // and passed on.
                if (action != 1 && action != 3) {
                    Logger.info("MoreSettingsController", "handlePanelDragEvent: ignore action=" + event.getActionMasked());
                    return false;
                }
                // A tap with no drag is left to the view so that clicks still work.
                if (!panel.dragging) {
                    return false;
                }
                // Dismiss when dragged far enough down, otherwise snap back.
                if (rootView.getTranslationY() > panel.dpToPx(88)) {
                    // The panel slides out by its own height, or by 260 dp before layout, as in
                    // collapsePanel.
                    int target = rootView.getHeight() > 0 ? rootView.getHeight() : panel.dpToPx(260);
                    rootView.animate().translationY(target).setDuration(180).withEndAction(new DelayedActionRunnable(panel, 2)).start();
                } else {
                    rootView.animate().translationY(0).setDuration(180).start();
                }
                panel.dragging = false;
                return true;
            }
            // Press feedback and the click are driven by hand; every event is consumed by
            // returning true.
            default: {
                MoreSettingsController controller = this.panel;
                controller.getClass();
                if (event.getActionMasked() == 0) {
                    event.getRawX();
                    event.getX();
                    view.getWidth();
                    event.getRawY();
                    event.getY();
                    view.getHeight();
                    SystemClock.uptimeMillis();
                }
                if (event.getActionMasked() == 0) {
                    view.setPressed(true);
                } else if (event.getActionMasked() == 1) {
                    view.setPressed(false);
                    view.performClick();
                } else if (event.getActionMasked() == 3) {
                    view.setPressed(false);
                }
                return true;
            }
        }
    }
}
