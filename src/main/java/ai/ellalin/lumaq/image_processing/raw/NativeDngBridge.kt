/*
 * Declares the JNI entry points of the native DNG developer. nativeDecode turns the file bytes
 * into a Long handle. Every getter and nativeClose take that handle to read metadata, CFA pattern
 * and buffer, noise profile and timings, or to close it.
 */
package ai.ellalin.lumaq.image_processing.raw

import java.nio.ByteBuffer

object NativeDngBridge {
    external fun nativeDecode(
        bytes: ByteArray,
        maxGainMapWorkers: Int,
        useVivoMainSensorCrop: Boolean
    ): Long
    external fun nativeClose(handle: Long)
    external fun nativeGetIntMetadata(handle: Long): IntArray
    external fun nativeGetFloatMetadata(handle: Long): FloatArray
    external fun nativeGetPattern(handle: Long): IntArray
    external fun nativeGetCfaBuffer(handle: Long): ByteBuffer
    external fun nativeGetNoiseProfile(handle: Long): FloatArray
    external fun nativeGetDecodeTimingUs(handle: Long): LongArray
    external fun nativeGetTimingMetadata(handle: Long): LongArray

    /**
     * The object initializer runs on first access, so the library is loaded before any external
     * function here is called.
     */
    init {
        System.loadLibrary("lq_dng_developer")
    }
}
