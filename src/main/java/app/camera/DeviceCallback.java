package app.camera;

/**
 * An empty final class that declares no callbacks, fields or methods.
 */
public final class DeviceCallback {
}
