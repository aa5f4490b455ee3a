/*
 * An empty final class, with no fields, constructors or methods declared.
 */
package app.camera;

public final class CaptureProgress {
}
