package gpu.raw;

/**
 * Radial vignette stage; strength holds the five polynomial coefficients of the falloff in r.
 */
public final class GrainStage extends Effect {
    public final float[] strength;

    public GrainStage(float[] strength) {
        this.strength = strength;
    }
}
