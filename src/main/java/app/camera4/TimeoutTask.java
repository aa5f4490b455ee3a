/*
 * Deferred step for a vision tracker, tied to one generation value. Kinds 0 and 1 finish that
 * frame through the tracker. Other kinds fire the result listener only if the tracker is still
 * started and tracking, and its generation and pending timestamp both equal this task's value. A
 * timeout left over from an earlier frame therefore does nothing.
 */
package app.camera4;

import app.camera3.CameraCaptureCallback;

public final class TimeoutTask implements Runnable {
    public final int kind;
    public final VisionTracker owner;
    public final long timestamp;

    public TimeoutTask(VisionTracker visionTracker, long timestamp, int kind) {
        this.kind = kind;
        this.owner = visionTracker;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
            case 1:
                this.owner.finishFrame(this.timestamp);
                return;
            default:
                long generation;
                boolean current;
                Long pending;
                VisionTracker visionTracker = this.owner;
                generation = this.timestamp;
                // The snapshot is read under the tracker's lock so all four conditions come from
                // one consistent state.
                synchronized (visionTracker.lock) {
                    current = visionTracker.started && visionTracker.tracking && visionTracker.generation == generation && (pending = visionTracker.pendingTimestamp) != null && pending.longValue() == generation;
                }
                if (current) {
                    CameraCaptureCallback cameraCaptureCallback = visionTracker.resultListener;
                    if (cameraCaptureCallback != null) {
                        cameraCaptureCallback.invoke();
                        break;
                    }
                }
                break;
        }
    }
}
