package app.camera;

public final class CameraAttachment {
}
