/*
 * An empty final class; it holds no state and no behaviour.
 */
package app.camera;

public final class CaptureHandlerThread {
}
