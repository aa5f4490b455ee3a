/*
 * Runs a timeout for a RawJpegCaptureCoordinator, where mode picks which wait has expired. Mode 0
 * fails the RAW source candidate if no candidate frame has arrived. Any other mode falls the
 * capture back to the legacy path, tries delivery with true and checks the deadline. Both modes
 * run under the coordinator's lock and record the fixed 1000 ms wait in its metadata.
 */
package app.camera;

public final class CandidateTimeoutTask implements Runnable {
    public final int mode;
    public final RawJpegCaptureCoordinator controller;

    public CandidateTimeoutTask(RawJpegCaptureCoordinator controller, int mode) {
        this.mode = mode;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                RawJpegCaptureCoordinator camera = this.controller;
                synchronized (camera) {
                    // This is skipped when the request is already finished or at least one
                    // candidate frame has arrived, so a late timer changes nothing.
                    if (!camera.finished && camera.getCandidateFrameCount() <= 0) {
                        long timeoutMs = 1000L;
                        camera.metadata.put("controlled_raw_source_candidate_wait_timeout_ms", Long.toString(timeoutMs));
                        camera.failCandidateSubmit("timeout", null);
                        camera.deliverIfReady(false);
                    }
                }
                break;
            default:
                RawJpegCaptureCoordinator camera2 = this.controller;
                synchronized (camera2) {
                    long timeoutMs = 1000L;
                    camera2.metadata.put("raw_wait_timeout_ms", Long.toString(timeoutMs));
                    // This branch has no finished or frame-count guard and runs whenever the task
                    // fires.
                    camera2.fallBackToLegacy("timeout", null);
                    camera2.deliverIfReady(true);
                    camera2.checkDeadline();
                }
                break;
        }
    }
}
