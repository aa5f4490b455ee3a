package gpu.raw;

/**
 * Vignette, soft light and LUT in one pass, with the second coefficient set.
 */
public final class ColorStage extends Effect {
}
