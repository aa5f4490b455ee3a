/*
 * Runs a lifecycle call on a vision object as a posted task: kind 0 pauses it, and every other
 * kind releases it.
 */
package app.camera4;

import app.vision.StarCollageVision;

public final class ReleaseTask implements Runnable {
    public final int kind;
    public final StarCollageVision target;

    public ReleaseTask(StarCollageVision starCollageVision, int kind) {
        this.kind = kind;
        this.target = starCollageVision;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.target.pause();
                return;
            default:
                this.target.release();
                break;
        }
    }
}
