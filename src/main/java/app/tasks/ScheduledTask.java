/*
 * Work for a PreviewPipeline bound to one generation token, chosen by kind: 0 creates the
 * detector, 1 applies the token to the overlay and reports readiness, and any other kind processes
 * a frame. Kind 0 and the frame kind reset their busy flag in finally, so a throwing call cannot
 * leave the flag stuck.
 */
package app.tasks;

import app.util.ThreadPools;

/** Token-bound work on a PreviewPipeline. */
public final class ScheduledTask implements Runnable {

    public final int kind;
    public final PreviewPipeline owner;
    public final long token;

    public ScheduledTask(PreviewPipeline owner, long token, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.token = token;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                PreviewPipeline owner = this.owner;
                long token = this.token;
                try {
                    owner.createDetector(token);
                } finally {
                    owner.warmingUp = false;
                    if (owner.pendingStart) {
                        // If a start was requested during warm-up, a DeferredTask of kind 1 is
                        // posted to the main thread to retry warm-up there.
                        ThreadPools.postToMain(new DeferredTask(owner, 1));
                    }
                }
                break;
            case 1:
                // Notify only while the token is still the current generation.
                owner = this.owner;
                token = this.token;
                if (!owner.running || owner.finished || token != owner.generation) {
                    return;
                }
                // Readiness is reported only when applyGeneration returns true for this token.
                if (owner.overlayView.applyGeneration(token)) {
                    owner.notifyReady(token);
                }
                break;
            default:
                owner = this.owner;
                token = this.token;
                try {
                    owner.processFrame(token);
                } finally {
                    owner.stopRequested.set(false);
                }
                break;
        }
    }
}
