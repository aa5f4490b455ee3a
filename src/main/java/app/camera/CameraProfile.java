/*
 * An empty final class that declares no fields or methods.
 */
package app.camera;

public final class CameraProfile {
}
