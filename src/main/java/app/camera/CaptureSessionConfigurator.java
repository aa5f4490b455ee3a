/*
 * Declares an empty final class that carries no state or methods.
 */
package app.camera;

public final class CaptureSessionConfigurator {
}
