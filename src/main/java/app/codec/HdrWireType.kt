package app.codec

/** The capture kind sent for a HDR request: a single frame or an exposure bracket. */
enum class HdrWireType {
    SINGLE,
    HDR_BRACKET,
}
