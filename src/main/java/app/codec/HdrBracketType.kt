package app.codec

/** How a HDR capture was taken: a single frame or an exposure bracket. */
enum class HdrBracketType {
    SINGLE,
    HDR_BRACKET,
}
