/*
 * Immutable zoom settings. DEFAULT uses 1.0 for both scales and for aspect, with zoom disabled.
 * The constructor's ratioAspect argument is stored as aspect.
 */
package app.camera;

public final class ZoomState {
    public static final ZoomState DEFAULT = new ZoomState(1.0f, 1.0f, 1.0f, false);
    public final float focalScale;
    public final float sensorScale;
    public final float aspect;
    public final boolean enabled;

    public ZoomState(float focalScale, float sensorScale, float ratioAspect, boolean enabled) {
        this.focalScale = focalScale;
        this.sensorScale = sensorScale;
        this.aspect = ratioAspect;
        this.enabled = enabled;
    }
}
