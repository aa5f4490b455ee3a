/*
 * Main-thread follow-up work for a PreviewPipeline, chosen by kind. Kind 0 pushes the current
 * generation to all outputs once the pipeline is running and finished; any other kind retries
 * warm-up.
 */
package app.tasks;

/** Deferred work on a PreviewPipeline. */
public final class DeferredTask implements Runnable {

    public final int kind;
    public final PreviewPipeline owner;

    public DeferredTask(PreviewPipeline owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                PreviewPipeline owner = this.owner;
                if (owner.running && owner.finished) {
                    // generation is read once so the queue, camera output, overlay and ready
                    // notice all receive the same value.
                    long g = owner.generation;
                    owner.frameQueue.reset(g);
                    owner.cameraManager.deliverCreativeVisionOutput(null, g);
                    owner.overlayView.applyGeneration(g);
                    owner.notifyReady(g);
                }
                break;
            default:
                owner = this.owner;
                // Warm-up is retried only while a start is still pending and there is neither a
                // run nor a landmarker. ScheduledTask kind 0 posts this task after a warm-up ends.
                if (owner.pendingStart && !owner.running && owner.landmarker == null) {
                    owner.warmUp();
                }
                break;
        }
    }
}
