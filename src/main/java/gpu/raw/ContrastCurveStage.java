package gpu.raw;

/**
 * Vignette, soft light and LUT in one pass on the edge program, with the fifth coefficient set.
 */
public final class ContrastCurveStage extends Effect {
}
