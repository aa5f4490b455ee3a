/*
 * Immutable description of one lens: its focal and aperture range and its stabilization and macro
 * support. Unlike the field order, the constructor takes minFocal, stabilized and supportsMacro
 * before maxFocal and the two apertures.
 */
package app.camera;

public final class LensProfile {
    public final float minFocal;
    public final float maxFocal;
    public final float minAperture;
    public final float maxAperture;
    public final boolean stabilized;
    public final boolean supportsMacro;

    public LensProfile(float minFocal, boolean stabilized, boolean supportsMacro, float maxFocal, float minAperture, float maxAperture) {
        this.minFocal = minFocal;
        this.maxFocal = maxFocal;
        this.minAperture = minAperture;
        this.maxAperture = maxAperture;
        this.stabilized = stabilized;
        this.supportsMacro = supportsMacro;
    }
}
