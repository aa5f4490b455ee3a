/*
 * An empty final class; nothing is stored or scheduled in it.
 */
package app.camera;

public final class CaptureScheduler {
}
