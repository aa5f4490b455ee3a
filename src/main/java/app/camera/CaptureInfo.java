/*
 * Declares an empty final class with only the implicit default constructor.
 */
package app.camera;

public final class CaptureInfo {
}
