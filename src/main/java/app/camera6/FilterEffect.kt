package app.camera6

/**
 * The post-process a camera mode applies. CaptureRenderer picks the RAW post-process by ordinal
 * (2 = FUJI_R, 3 = CCDR, 4 = STREET_R), so keep that order.
 */
enum class FilterEffect {
    None,
    PNS,
    FUJI_R,
    CCDR,
    STREET_R,
    MUSE,
    GOLDEN,
    SNOW,
    SKY,
    HAPPY,
}
