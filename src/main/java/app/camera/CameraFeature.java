package app.camera;

/**
 * Optional camera features a controller has switched on; none is enabled by default.
 */
public enum CameraFeature {
}
