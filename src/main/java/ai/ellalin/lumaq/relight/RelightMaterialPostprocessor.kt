/*
 * Writes a model output tensor of the fixed 1088×1440 size to a PNG file through the same native
 * library that the input preprocessor loads. The three entry points differ in the source: a float
 * array with tensorOffset, a float ByteBuffer, or a quantized uint16 NHWC ByteBuffer with its
 * scale and offset. Each calls ensureLoaded and forwards layout, channel count, scaled size,
 * padding, outputTransform and kind unchanged. It returns the two durations that the native call
 * wrote, as a Timing.
 */
package ai.ellalin.lumaq.relight

import app.relight.Timing
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

internal object RelightMaterialPostprocessor {
    // Holds the load failure, or null when the library loaded.
    private val libraryLoad = lazy { runCatching { System.loadLibrary("lq_relight_preprocess") }.exceptionOrNull() }

    /**
     * Loads liblq_relight_preprocess through its own lazy property. If RelightInputPreprocessor
     * already loaded it in the same class loader, System.loadLibrary does not load it again. A
     * failure is cached and rethrown on each call.
     */
    fun ensureLoaded() {
        libraryLoad.value?.let {
            throw IOException(
                "Failed to load relight native library liblq_relight_preprocess.so. Reinstall the complete APK built with native QNN enabled.",
                it,
            )
        }
    }

    /**
     * Only this variant carries tensorOffset. The index and size arguments are forwarded without
     * checks in this code, so the array has to hold what they describe.
     */
    fun writeFloatArrayToPng(
        outputFloats: FloatArray,
        tensorOffset: Int,
        tensorLayout: Int,
        channels: Int,
        scaledWidth: Int,
        scaledHeight: Int,
        padLeft: Int,
        padTop: Int,
        outputTransform: Int,
        kind: Int,
        outputFile: File,
    ): Timing {
        ensureLoaded()
        // Two slots; Timing takes durations[0] and durations[1] as separate values and does not
        // keep the array.
        val durations = LongArray(2)
        nativeWriteFloatArrayPng(
            outputFloats = outputFloats,
            tensorOffset = tensorOffset,
            tensorLayout = tensorLayout,
            channels = channels,
            modelWidth = 1088,
            modelHeight = 1440,
            scaledWidth = scaledWidth,
            scaledHeight = scaledHeight,
            padLeft = padLeft,
            padTop = padTop,
            outputTransform = outputTransform,
            kind = kind,
            outputPath = outputFile.absolutePath,
            stageDurationsMs = durations,
        )
        return Timing(
            durations[0],
            durations[1],
        )
    }

    /**
     * Buffer counterpart of writeFloatArrayToPng, without tensorOffset; this code does not rewind
     * the buffer.
     */
    fun writeFloatBufferToPng(
        inputBuffer: ByteBuffer,
        tensorLayout: Int,
        channels: Int,
        scaledWidth: Int,
        scaledHeight: Int,
        padLeft: Int,
        padTop: Int,
        outputTransform: Int,
        kind: Int,
        outputFile: File,
    ): Timing {
        ensureLoaded()
        val durations = LongArray(2)
        nativeWriteFloatBufferPng(
            inputBuffer = inputBuffer,
            tensorLayout = tensorLayout,
            channels = channels,
            modelWidth = 1088,
            modelHeight = 1440,
            scaledWidth = scaledWidth,
            scaledHeight = scaledHeight,
            padLeft = padLeft,
            padTop = padTop,
            outputTransform = outputTransform,
            kind = kind,
            outputPath = outputFile.absolutePath,
            stageDurationsMs = durations,
        )
        return Timing(
            durations[0],
            durations[1],
        )
    }

    /**
     * Reads quantized uint16 NHWC data, so it has no tensorLayout argument; quantizationScale and
     * quantizationOffset go to the native conversion as given.
     */
    fun writeNhwcUInt16BufferToPng(
        inputBuffer: ByteBuffer,
        channels: Int,
        quantizationScale: Float,
        quantizationOffset: Int,
        scaledWidth: Int,
        scaledHeight: Int,
        padLeft: Int,
        padTop: Int,
        outputTransform: Int,
        kind: Int,
        outputFile: File,
    ): Timing {
        ensureLoaded()
        val durations = LongArray(2)
        nativeWriteNhwcUInt16BufferPng(
            inputBuffer = inputBuffer,
            channels = channels,
            quantizationScale = quantizationScale,
            quantizationOffset = quantizationOffset,
            modelWidth = 1088,
            modelHeight = 1440,
            scaledWidth = scaledWidth,
            scaledHeight = scaledHeight,
            padLeft = padLeft,
            padTop = padTop,
            outputTransform = outputTransform,
            kind = kind,
            outputPath = outputFile.absolutePath,
            stageDurationsMs = durations,
        )
        return Timing(
            durations[0],
            durations[1],
        )
    }

    /**
     * JNI entry points; every wrapper passes modelWidth 1088 and modelHeight 1440.
     */
    private external fun nativeWriteFloatArrayPng(
        outputFloats: FloatArray,
        tensorOffset: Int,
        tensorLayout: Int,
        channels: Int,
        modelWidth: Int,
        modelHeight: Int,
        scaledWidth: Int,
        scaledHeight: Int,
        padLeft: Int,
        padTop: Int,
        outputTransform: Int,
        kind: Int,
        outputPath: String,
        stageDurationsMs: LongArray,
    )

    private external fun nativeWriteFloatBufferPng(
        inputBuffer: ByteBuffer,
        tensorLayout: Int,
        channels: Int,
        modelWidth: Int,
        modelHeight: Int,
        scaledWidth: Int,
        scaledHeight: Int,
        padLeft: Int,
        padTop: Int,
        outputTransform: Int,
        kind: Int,
        outputPath: String,
        stageDurationsMs: LongArray,
    )

    private external fun nativeWriteNhwcUInt16BufferPng(
        inputBuffer: ByteBuffer,
        channels: Int,
        quantizationScale: Float,
        quantizationOffset: Int,
        modelWidth: Int,
        modelHeight: Int,
        scaledWidth: Int,
        scaledHeight: Int,
        padLeft: Int,
        padTop: Int,
        outputTransform: Int,
        kind: Int,
        outputPath: String,
        stageDurationsMs: LongArray,
    )
}
