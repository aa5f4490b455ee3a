package gpu.raw;

/**
 * Vignette, soft light and LUT in one pass on the histogram program, with the third coefficient set.
 */
public final class ToneCurveStage extends Effect {
}
