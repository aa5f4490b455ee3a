/*
 * An empty final class with no fields and no declared methods.
 */
package app.camera;

public final class CaptureSnapshot {
}
