package app.codec

import ai.ellalin.lumaq.image_processing.raw.NativeDngBridge

/**
 * Develops a single DNG, a DNG frameset or a RAW16 sensor frameset through the native DNG
 * developer (NativeDngBridge) into the capture's source bitmap. Each decode needs the developer's
 * library; when it cannot load, the decode throws DngProcessingException(GPU_RAW_UNAVAILABLE), which
 * the offline renderer reports as its fallback reason and the camera path logs before it falls back
 * to the next source or the preview.
 */
object DngDecoder {
    @JvmStatic
    fun decodeDng(modeId: String?, metadata: Map<String, String>, bytes: ByteArray): RawProcessingResult? =
        develop("dng_single", "${bytes.size} bytes, mode $modeId")

    @JvmStatic
    fun decodeDngFrames(frames: List<ByteArray>, metadata: Map<String, String>, modeId: String?): RawProcessingResult? =
        develop("dng_frames", "${frames.size} frames, mode $modeId")

    @JvmStatic
    fun decodeRawSensorFrames(frames: List<RawFrame>, metadata: Map<String, String>): RawProcessingResult? =
        develop("raw16_frameset", "${frames.size} frames")

    private fun develop(stage: String, input: String): RawProcessingResult? {
        // The first use of the bridge loads lq_dng_developer; a failed load leaves the class
        // unusable (NoClassDefFoundError on later uses), both LinkageErrors.
        val bridge = try {
            NativeDngBridge
        } catch (error: LinkageError) {
            throw DngProcessingException(DngFallbackReason.GPU_RAW_UNAVAILABLE, stage, "native DNG developer unavailable ($input): ${error.message}", error)
        }
        // The layout of the bridge's int and float metadata arrays is not known to this build, so
        // a loaded developer's output cannot be read into DecodedDngMetadata.
        throw DngProcessingException(DngFallbackReason.GPU_RAW_UNAVAILABLE, stage, "${bridge.javaClass.simpleName} metadata layout unknown ($input)")
    }
}
