package app.camera;

public final class CameraContext {
}
