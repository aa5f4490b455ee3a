/*
 * Runnable that releases the capture GPU resources held under a cache key. The release happens
 * only when CameraCaptureResourcePool.releaseIfCurrent returns true for the recorded start time
 * and key.
 */
package app.camera6;

public final class TimedKeyTask implements Runnable {
    public final int kind;
    public final long startedAtNanos;
    public final String cacheKey;

    public TimedKeyTask(int kind, String cacheKey, long startedAtNanos) {
        this.kind = kind;
        this.startedAtNanos = startedAtNanos;
        this.cacheKey = cacheKey;
    }

    /**
     * Every kind value runs the same check followed by release.
     */
    public void run() {
        switch (this.kind) {
            case 0:
                if (CameraCaptureResourcePool.releaseIfCurrent(this.startedAtNanos, this.cacheKey)) {
                    CameraCaptureResourcePool.releaseGpuResources(this.cacheKey);
                }
                return;
            default:
                if (CameraCaptureResourcePool.releaseIfCurrent(this.startedAtNanos, this.cacheKey)) {
                    CameraCaptureResourcePool.releaseGpuResources(this.cacheKey);
                }
                return;
        }
    }
}
