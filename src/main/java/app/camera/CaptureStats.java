/*
 * An empty final class; it declares no counters, fields or methods.
 */
package app.camera;

public final class CaptureStats {
}
