package app.gallery;

import android.view.View;
import android.view.ViewPropertyAnimator;

import ai.ellalin.lumaq.diagnostics.TaggedRunnable;

import app.album.CameraUtils;
import app.camera6.PanelState;

import java.util.Objects;

/**
 * Runs a deferred step of the more-settings panel, chosen by the action code.
 */
public final class DelayedActionRunnable implements Runnable {

    public final MoreSettingsController target;
    public final int action;

    public DelayedActionRunnable(MoreSettingsController target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        // 0 ends the open or close animation, 1 hides the collapsed panel, 2 collapses a dragged-down panel, and any
        // other value slides the blur view back.
        switch (action) {
            case 0:
                    MoreSettingsController controller = this.target;
                    // animating is written under the controller's own lock.
                    synchronized (controller) {
                        controller.animating = false;
                    }
                    // The blur is refreshed only when the panel is open and the blur view is
                    // visible.
                    if ((PanelState) controller.stateHolder.b_4 == PanelState.OPEN && controller.blurView.getVisibility() == View.VISIBLE) {
                        CameraUtils.invalidateBlur(controller.blurView);
                    }
                break;
            case 1:
                    // The collapse slide ended: the panel is hidden.
                    this.target.hidePanel();
                break;
            case 2:
                    // The drag-down slide ended: the panel is collapsed from where it stands.
                    this.target.collapsePanel();
                break;
            default:
                    MoreSettingsController controller4 = this.target;
                    // Slides back to translationY 0 over 180 ms.
                    ViewPropertyAnimator animator = controller4.blurView.animate().translationY(0.0f).setDuration(180L);
                    io.flutter.plugin.editing.a_2 stateHolder = controller4.stateHolder;
                    // Fails here if stateHolder is null, not later inside the end action.
                    Objects.requireNonNull(stateHolder);
                    animator.withEndAction(new TaggedRunnable(stateHolder, 20)).start();
                break;
        }
    }
}
