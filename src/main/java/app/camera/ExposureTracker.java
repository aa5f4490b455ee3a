/*
 * Declares an empty final class; it holds no exposure state.
 */
package app.camera;

public final class ExposureTracker {
}
