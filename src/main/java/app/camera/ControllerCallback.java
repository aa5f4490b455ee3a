/*
 * Holds one CameraController reference, set at construction and never reassigned.
 */
package app.camera;

public final class ControllerCallback {
    public final CameraController controller;

    public ControllerCallback(CameraController controller) {
        this.controller = controller;
    }
}
