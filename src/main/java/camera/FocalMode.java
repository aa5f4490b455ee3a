package camera;

/**
 * How a zoom preset's focal length was found.
 */
public enum FocalMode {
    ULTRA_WIDE,
    WIDE,
    TELEPHOTO,
    LOGICAL_FOCAL_GUESS,
    CROP_FROM_WIDE
}
