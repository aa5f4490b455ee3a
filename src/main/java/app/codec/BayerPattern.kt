package app.codec

/** The colour filter array layout of a RAW frame, named by its top-left 2x2 block. */
enum class BayerPattern {
    RGGB,
    GRBG,
    GBRG,
    BGGR,
}
