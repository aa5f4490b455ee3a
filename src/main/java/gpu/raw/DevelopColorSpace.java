package gpu.raw;

/** Colour space that a GPU DNG develop reads back into. */
public enum DevelopColorSpace {
    SRGB,
    DISPLAY_P3
}
