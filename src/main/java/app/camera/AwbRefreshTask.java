package app.camera;

/**
 * Posted on the background handler to resend the repeating request while auto white balance is
 * on, so the preview picks up the latest white balance state.
 */
public final class AwbRefreshTask implements Runnable {
    public final CameraController controller;

    public AwbRefreshTask(CameraController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        CameraController controller = this.controller;
        if (!controller.closing && controller.shouldRefreshWhiteBalance()) {
            controller.updateRepeatingRequest("autoWhiteBalanceRefresh");
        }
    }
}
