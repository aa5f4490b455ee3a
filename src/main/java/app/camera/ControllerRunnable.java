/*
 * Pairs a CameraController with an int kind, both set once at construction and never changed.
 */
package app.camera;

public final class ControllerRunnable {
    public final CameraController controller;
    public final int kind;

    public ControllerRunnable(CameraController controller, int kind) {
        this.controller = controller;
        this.kind = kind;
    }
}
