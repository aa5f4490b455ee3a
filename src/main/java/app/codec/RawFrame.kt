package app.codec

/**
 * A single RAW frame with its pixel data, dimensions, Bayer pattern, bit depth
 * and capture metadata.
 */
data class RawFrame(
    val pixelData: ShortArray,
    val width: Int,
    val height: Int,
    val bayerPattern: BayerPattern,
    val bitDepth: Int,
    val metadata: RawCaptureMetadata,
) {
    init {
        require(width > 0) { "RAW width must be positive." }
        require(height > 0) { "RAW height must be positive." }
        // A pixelData array longer than width * height is accepted; only a shorter one fails. Each
        // sample is a 16-bit short.
        require(pixelData.size >= width * height) { "RAW pixelData is smaller than width * height." }
        require(bitDepth in 8..16) { "RAW bitDepth must be between 8 and 16." }
    }
}
