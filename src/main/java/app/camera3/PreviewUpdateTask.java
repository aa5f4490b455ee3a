/*
 * Posted task that acts on a BlurPreviewOverlay, with kind choosing the action: forward an
 * interaction of type 1 or 2, hide the overlay, or make the blur view GONE. The generation checks
 * drop tasks left over from an earlier overlay session.
 */
package app.camera3;

import app.camera6.BlurPreviewOverlay;

public final class PreviewUpdateTask implements Runnable {
  public final int kind;
  public final BlurPreviewOverlay target;
  public final int generation;

  public PreviewUpdateTask(BlurPreviewOverlay target, int generation, int kind) {
    this.kind = kind;
    this.target = target;
    this.generation = generation;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        target.onInteraction(generation, 1);
        return;
      case 1:
        target.onInteraction(generation, 2);
        return;
      case 2:
        // The reference is cleared before the check, so the overlay no longer points at this task
        // even when the hide is skipped.
        target.pendingHideTask = null;
        if (target.sessionId == generation && target.shown && target.actionable) {
          target.hide(2);
        }
        return;
      default:
        if (target.sessionId == generation) {
          target.blurView.setVisibility(android.view.View.GONE);
        }
    }
  }
}
