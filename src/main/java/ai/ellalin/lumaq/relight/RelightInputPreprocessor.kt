/*
 * Turns an image file into a model input tensor of fixed size, 1088 wide by 1440 high, through
 * JNI. The tensor is either NCHW floats in an array or ByteBuffer, or quantized uint16 NHWC in a
 * ByteBuffer, and both buffer forms also have GPU raster variants. The same library mirrors such
 * tensors in place, horizontally or vertically. Every public method calls ensureLoaded first, so a
 * missing library surfaces as IOException, then forwards its arguments with the model size filled
 * in. Fill methods wrap the duration array that native code wrote in StageTiming (three slots) or
 * GpuTiming (six slots).
 */
package ai.ellalin.lumaq.relight

import app.relight.GpuTiming
import app.relight.StageTiming
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

internal object RelightInputPreprocessor {
    // Holds the load failure, or null when the library loaded.
    private val libraryLoad = lazy { runCatching { System.loadLibrary("lq_relight_preprocess") }.exceptionOrNull() }

    /**
     * Forces the one-time lazy load. It rethrows the cached failure on every call, wrapped with
     * the library name, and has no effect once the library has loaded.
     */
    @Throws(IOException::class)
    fun ensureLoaded() {
        libraryLoad.value?.let {
            throw IOException(
                "Failed to load relight native library liblq_relight_preprocess.so. Reinstall the complete APK built with native QNN enabled.",
                it,
            )
        }
    }

    /**
     * Writes an NCHW float tensor into outputFloats; for C channels at 1088×1440 the array holds
     * C×1088×1440 elements, e.g. 4,700,160 for three. The decode size, rotateCcw, scaled size and
     * padding are forwarded unchanged, without checks in this code.
     */
    @Throws(IOException::class)
    fun preprocessToFloatArray(
        inputFile: File,
        isExr: Boolean,
        decodeWidth: Int,
        decodeHeight: Int,
        rotateCcw: Boolean,
        scaledWidth: Int,
        scaledHeight: Int,
        padLeft: Int,
        padTop: Int,
        outputFloats: FloatArray,
    ): StageTiming {
        ensureLoaded()
        // Three slots that the native call fills with stage durations; StageTiming gets this array
        // as filled.
        val durations = LongArray(3)
        nativeFillNchwFloatArray(
            imagePath = inputFile.absolutePath,
            isExr = isExr,
            decodeWidth = decodeWidth,
            decodeHeight = decodeHeight,
            rotateCcw = rotateCcw,
            modelWidth = 1088,
            modelHeight = 1440,
            scaledWidth = scaledWidth,
            scaledHeight = scaledHeight,
            padLeft = padLeft,
            padTop = padTop,
            outputFloats = outputFloats,
            stageDurationsMs = durations,
        )
        return StageTiming(durations)
    }

    /**
     * Same fill as preprocessToFloatArray, but into a ByteBuffer, where three float channels at
     * four bytes each take 18,800,640 bytes. Unlike the mirror methods, this one leaves the
     * buffer's position as it is.
     */
    @Throws(IOException::class)
    fun preprocessToNchwBuffer(
        inputFile: File,
        isExr: Boolean,
        decodeWidth: Int,
        decodeHeight: Int,
        rotateCcw: Boolean,
        scaledWidth: Int,
        scaledHeight: Int,
        padLeft: Int,
        padTop: Int,
        outputBuffer: ByteBuffer,
    ): StageTiming {
        ensureLoaded()
        val durations = LongArray(3)
        nativeFillNchwFloatBuffer(
            imagePath = inputFile.absolutePath,
            isExr = isExr,
            decodeWidth = decodeWidth,
            decodeHeight = decodeHeight,
            rotateCcw = rotateCcw,
            modelWidth = 1088,
            modelHeight = 1440,
            scaledWidth = scaledWidth,
            scaledHeight = scaledHeight,
            padLeft = padLeft,
            padTop = padTop,
            outputBuffer = outputBuffer,
            stageDurationsMs = durations,
        )
        return StageTiming(durations)
    }

    /**
     * GPU raster variant of preprocessToNchwBuffer: it takes the same arguments but reports six
     * durations through GpuTiming instead of three.
     */
    @Throws(IOException::class)
    fun preprocessToNchwBufferGpu(
        inputFile: File,
        isExr: Boolean,
        decodeWidth: Int,
        decodeHeight: Int,
        rotateCcw: Boolean,
        scaledWidth: Int,
        scaledHeight: Int,
        padLeft: Int,
        padTop: Int,
        outputBuffer: ByteBuffer,
    ): GpuTiming {
        ensureLoaded()
        // Six slots rather than three; GpuTiming receives the array as the native call filled it.
        val durations = LongArray(6)
        nativeFillNchwFloatBufferGpuRaster(
            imagePath = inputFile.absolutePath,
            isExr = isExr,
            decodeWidth = decodeWidth,
            decodeHeight = decodeHeight,
            rotateCcw = rotateCcw,
            modelWidth = 1088,
            modelHeight = 1440,
            scaledWidth = scaledWidth,
            scaledHeight = scaledHeight,
            padLeft = padLeft,
            padTop = padTop,
            outputBuffer = outputBuffer,
            stageDurationsMs = durations,
        )
        return GpuTiming(durations)
    }

    /**
     * Writes quantized uint16 values in NHWC order, forwarding quantScale and quantOffset
     * unchanged. At two bytes per value, three channels at 1088×1440 take 9,400,320 bytes.
     */
    @Throws(IOException::class)
    fun preprocessToNhwcUInt16Buffer(
        inputFile: File,
        isExr: Boolean,
        decodeWidth: Int,
        decodeHeight: Int,
        rotateCcw: Boolean,
        scaledWidth: Int,
        scaledHeight: Int,
        padLeft: Int,
        padTop: Int,
        quantScale: Float,
        quantOffset: Int,
        outputBuffer: ByteBuffer,
    ): StageTiming {
        ensureLoaded()
        val durations = LongArray(3)
        nativeFillNhwcUInt16Buffer(
            imagePath = inputFile.absolutePath,
            isExr = isExr,
            decodeWidth = decodeWidth,
            decodeHeight = decodeHeight,
            rotateCcw = rotateCcw,
            modelWidth = 1088,
            modelHeight = 1440,
            scaledWidth = scaledWidth,
            scaledHeight = scaledHeight,
            padLeft = padLeft,
            padTop = padTop,
            quantScale = quantScale,
            quantOffset = quantOffset,
            outputBuffer = outputBuffer,
            stageDurationsMs = durations,
        )
        return StageTiming(durations)
    }

    /**
     * GPU raster counterpart of preprocessToNhwcUInt16Buffer, with the same quantization arguments
     * and a six-slot GpuTiming.
     */
    @Throws(IOException::class)
    fun preprocessToNhwcUInt16BufferGpu(
        inputFile: File,
        isExr: Boolean,
        decodeWidth: Int,
        decodeHeight: Int,
        rotateCcw: Boolean,
        scaledWidth: Int,
        scaledHeight: Int,
        padLeft: Int,
        padTop: Int,
        quantScale: Float,
        quantOffset: Int,
        outputBuffer: ByteBuffer,
    ): GpuTiming {
        ensureLoaded()
        val durations = LongArray(6)
        nativeFillNhwcUInt16BufferGpuRaster(
            imagePath = inputFile.absolutePath,
            isExr = isExr,
            decodeWidth = decodeWidth,
            decodeHeight = decodeHeight,
            rotateCcw = rotateCcw,
            modelWidth = 1088,
            modelHeight = 1440,
            scaledWidth = scaledWidth,
            scaledHeight = scaledHeight,
            padLeft = padLeft,
            padTop = padTop,
            quantScale = quantScale,
            quantOffset = quantOffset,
            outputBuffer = outputBuffer,
            stageDurationsMs = durations,
        )
        return GpuTiming(durations)
    }

    /**
     * Mirrors the array in place, so nothing is returned. The size is fixed at 1088×1440, and nchw
     * tells the native side whether channels are stored as planes or interleaved per pixel.
     */
    @Throws(IOException::class)
    fun mirrorFloatArrayHorizontal(
        inputFloats: FloatArray,
        channels: Int,
        nchw: Boolean,
    ) {
        ensureLoaded()
        nativeMirrorFloatArrayHorizontal(
            inputFloats = inputFloats,
            width = 1088,
            height = 1440,
            channels = channels,
            nchw = nchw,
        )
    }

    /**
     * Vertical counterpart of mirrorFloatArrayHorizontal: it flips the rows of the same fixed-size
     * tensor in place.
     */
    @Throws(IOException::class)
    fun mirrorFloatArrayVertical(
        inputFloats: FloatArray,
        channels: Int,
        nchw: Boolean,
    ) {
        ensureLoaded()
        nativeMirrorFloatArrayVertical(
            inputFloats = inputFloats,
            width = 1088,
            height = 1440,
            channels = channels,
            nchw = nchw,
        )
    }

    /**
     * Mirrors a float tensor held in a ByteBuffer in place; unlike the array version, channels
     * comes before the data parameter.
     */
    @Throws(IOException::class)
    fun mirrorFloatBufferHorizontal(
        channels: Int,
        inputBuffer: ByteBuffer,
        nchw: Boolean,
    ) {
        ensureLoaded()
        nativeMirrorFloatBufferHorizontal(
            inputBuffer = inputBuffer,
            width = 1088,
            height = 1440,
            channels = channels,
            nchw = nchw,
        )
        // Resets the position to zero, so the next relative read or write of the buffer starts at
        // its first byte.
        inputBuffer.rewind()
    }

    @Throws(IOException::class)
    fun mirrorFloatBufferVertical(
        channels: Int,
        inputBuffer: ByteBuffer,
        nchw: Boolean,
    ) {
        ensureLoaded()
        nativeMirrorFloatBufferVertical(
            inputBuffer = inputBuffer,
            width = 1088,
            height = 1440,
            channels = channels,
            nchw = nchw,
        )
        inputBuffer.rewind()
    }

    /**
     * Has no layout flag, matching the uint16 fill methods, which only produce NHWC.
     */
    @Throws(IOException::class)
    fun mirrorNhwcUInt16BufferHorizontal(
        inputBuffer: ByteBuffer,
        channels: Int,
    ) {
        ensureLoaded()
        nativeMirrorNhwcUInt16BufferHorizontal(
            inputBuffer = inputBuffer,
            width = 1088,
            height = 1440,
            channels = channels,
        )
        inputBuffer.rewind()
    }

    /**
     * Vertical counterpart of mirrorNhwcUInt16BufferHorizontal, with the same rewind afterwards.
     */
    @Throws(IOException::class)
    fun mirrorNhwcUInt16BufferVertical(
        inputBuffer: ByteBuffer,
        channels: Int,
    ) {
        ensureLoaded()
        nativeMirrorNhwcUInt16BufferVertical(
            inputBuffer = inputBuffer,
            width = 1088,
            height = 1440,
            channels = channels,
        )
        inputBuffer.rewind()
    }

    /**
     * JNI entry points into liblq_relight_preprocess; every wrapper in this object passes
     * modelWidth 1088 and modelHeight 1440, so those arguments do not vary at run time.
     */
    private external fun nativeFillNchwFloatArray(
        imagePath: String,
        isExr: Boolean,
        decodeWidth: Int,
        decodeHeight: Int,
        rotateCcw: Boolean,
        modelWidth: Int,
        modelHeight: Int,
        scaledWidth: Int,
        scaledHeight: Int,
        padLeft: Int,
        padTop: Int,
        outputFloats: FloatArray,
        stageDurationsMs: LongArray,
    )

    private external fun nativeFillNchwFloatBuffer(
        imagePath: String,
        isExr: Boolean,
        decodeWidth: Int,
        decodeHeight: Int,
        rotateCcw: Boolean,
        modelWidth: Int,
        modelHeight: Int,
        scaledWidth: Int,
        scaledHeight: Int,
        padLeft: Int,
        padTop: Int,
        outputBuffer: ByteBuffer,
        stageDurationsMs: LongArray,
    )

    private external fun nativeFillNchwFloatBufferGpuRaster(
        imagePath: String,
        isExr: Boolean,
        decodeWidth: Int,
        decodeHeight: Int,
        rotateCcw: Boolean,
        modelWidth: Int,
        modelHeight: Int,
        scaledWidth: Int,
        scaledHeight: Int,
        padLeft: Int,
        padTop: Int,
        outputBuffer: ByteBuffer,
        stageDurationsMs: LongArray,
    )

    private external fun nativeFillNhwcUInt16Buffer(
        imagePath: String,
        isExr: Boolean,
        decodeWidth: Int,
        decodeHeight: Int,
        rotateCcw: Boolean,
        modelWidth: Int,
        modelHeight: Int,
        scaledWidth: Int,
        scaledHeight: Int,
        padLeft: Int,
        padTop: Int,
        quantScale: Float,
        quantOffset: Int,
        outputBuffer: ByteBuffer,
        stageDurationsMs: LongArray,
    )

    private external fun nativeFillNhwcUInt16BufferGpuRaster(
        imagePath: String,
        isExr: Boolean,
        decodeWidth: Int,
        decodeHeight: Int,
        rotateCcw: Boolean,
        modelWidth: Int,
        modelHeight: Int,
        scaledWidth: Int,
        scaledHeight: Int,
        padLeft: Int,
        padTop: Int,
        quantScale: Float,
        quantOffset: Int,
        outputBuffer: ByteBuffer,
        stageDurationsMs: LongArray,
    )

    /**
     * The mirror entry points receive width 1088 and height 1440 from every wrapper here.
     */
    private external fun nativeMirrorFloatArrayHorizontal(
        inputFloats: FloatArray,
        width: Int,
        height: Int,
        channels: Int,
        nchw: Boolean,
    )

    private external fun nativeMirrorFloatArrayVertical(
        inputFloats: FloatArray,
        width: Int,
        height: Int,
        channels: Int,
        nchw: Boolean,
    )

    private external fun nativeMirrorFloatBufferHorizontal(
        inputBuffer: ByteBuffer,
        width: Int,
        height: Int,
        channels: Int,
        nchw: Boolean,
    )

    private external fun nativeMirrorFloatBufferVertical(
        inputBuffer: ByteBuffer,
        width: Int,
        height: Int,
        channels: Int,
        nchw: Boolean,
    )

    private external fun nativeMirrorNhwcUInt16BufferHorizontal(
        inputBuffer: ByteBuffer,
        width: Int,
        height: Int,
        channels: Int,
    )

    private external fun nativeMirrorNhwcUInt16BufferVertical(
        inputBuffer: ByteBuffer,
        width: Int,
        height: Int,
        channels: Int,
    )
}
