/*
 * Produces the six material maps for one photo directory, or reuses earlier normal and base color
 * PNGs when regeneration is not asked for. A run reads the model IO JSON, measures the source and
 * fits it onto the fixed portrait canvas, then takes either the QNN path (direct buffers, float or
 * 16 bit quantized) or the LiteRT path (one flat FloatArray). Both paths run preprocess, inference
 * and postprocess in that order inside an InferenceTrace, which is logged at the end. Buffers
 * follow the output order normal, albedo, roughness, metallic, specular, alpha, which the call
 * sites rely on by index. The companion holds the shared thread pool, the input checks, the canvas
 * fit and the JSON parsing.
 */
package app.relight

import ai.ellalin.lumaq.relight.LiteRtNativeInference
import ai.ellalin.lumaq.relight.RelightCancellationSignal
import ai.ellalin.lumaq.relight.RelightInputPreprocessor
import ai.ellalin.lumaq.relight.RelightMaterialQnnNative
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.os.SystemClock
import app.imaging.ImageUtils
import app.util.Logger
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Material inference for one photo: the source is placed on the fixed 1088 x 1440 model canvas,
 * run through the installed material model (QNN context binary or LiteRT), and the six predicted
 * maps are written as PNGs next to the source. Each decode, inference and write stage checks the
 * cancellation signal.
 */
class NormalMapInference(
    context: Context,
    @JvmField val cancellationSignal: RelightCancellationSignal,
) {
    /**
     * Application context, kept only so inferMaterials can look up the native library directory.
     */
    private val appContext = context.applicationContext
    /**
     * One geometry instance is handed to every preprocess and postprocess task of this object.
     */
    private val geometry = ModelGeometry()

    /**
     * Returns the existing maps without running the model when regenerate is false and the
     * directory already holds a decodable normal and base color map.
     */
    fun generateMaterialMaps(
        inputFile: File,
        recordId: Long,
        model: ModelFiles,
        preservedMaterialModel: String?,
        regenerate: Boolean,
        mirrorHorizontal: Boolean,
        inputMode: RelightInputMode,
    ): RelightResult {
        // A path with no parent, such as a bare file name, has nowhere to write the maps, so it
        // fails before any work starts.
        val outputDir = inputFile.parentFile ?: throw IOException("missing photo directory: ${inputFile.absolutePath}")
        // Index order here is fixed: 0 normal, 1 basecolor, 2 roughness, 3 metallic, 4 reflect, 5
        // alpha. runQnn and runLiteRt pick files by these indexes.
        val files = OUTPUT_FILE_NAMES.map { File(outputDir, it) }
        if (!regenerate) {
            // Only the normal and base color maps decide reuse. The other four maps may be
            // missing.
            val existing = checkExistingMaps(files[0], files[1])
            if (existing.normalExists && existing.normalDecodable && existing.baseColorExists && existing.baseColorDecodable) {
                Logger.info(TAG, "reuse existing material maps: dbId=$recordId, model=${preservedMaterialModel ?: ""}")
                // The alpha map is passed only when it exists as a file. Otherwise it is null.
                return RelightResult(files[0], files[1], files[5].takeIf { it.isFile })
            }
        }
        // Checked before the model JSON is read, so a cancelled job does no file or native work.
        cancellationSignal.throwIfCancelled("material_metadata")
        val trace = InferenceTrace(recordId)
        trace.setInput(inputMode.name.lowercase())
        val metadata = trace.measure("metadata") { readModelIo(model.metadataFile) }
        val spec = trace.measure("input_spec") { buildInputSpec(inputFile, mirrorHorizontal) }
        // EXR cannot go through BitmapFactory, so the Bitmap fallback decodes the filter output.
        val bitmapSource = if (spec.isExr) {
            // The JPEG is used only when it exists and is non-empty. Otherwise the original file
            // stays the Bitmap source.
            File(outputDir, "filter_output.jpg").takeIf { it.isFile && it.length() > 0L } ?: inputFile
        } else {
            inputFile
        }
        // The variant alone picks the runtime. The returned string is the delegate name that goes
        // into the trace log line.
        val delegateName = when (model.variant) {
            ModelVariant.QNN -> runQnn(model, metadata, spec, bitmapSource, files, trace)
            ModelVariant.TFLITE -> runLiteRt(model, metadata, spec, bitmapSource, files, trace)
        }
        cancellationSignal.throwIfCancelled("material_complete")
        Logger.info(TAG, trace.describe(delegateName))
        // Unlike the reuse branch, files[5] is passed whether or not the alpha file was written.
        return RelightResult(files[0], true, files[1], files[5], metadata.graphName)
    }

    private fun runQnn(
        model: ModelFiles,
        metadata: MaterialModelIoMetadata,
        spec: NativeInputSpec,
        bitmapSource: File,
        files: List<File>,
        trace: InferenceTrace,
    ): String {
        // Same order as the buffers list below, so buffers[i] holds outputs[i].
        val outputs = listOf(metadata.normal, metadata.albedo, metadata.roughness, metadata.metallic, metadata.specular, metadata.alpha)
        val nativeIo = metadata.qnnIoMode == IoMode.NATIVE_IO
        // Native IO needs a scale and offset on the input and all six outputs. nativeIoMetadata
        // throws if any of them lacks one.
        val ioMetadata = if (nativeIo) nativeIoMetadata(metadata) else null
        val prepared = trace.measure("preprocess") {
            if (ioMetadata != null) {
                // Trailing 0 is the mode value these task classes get on the QNN path. runLiteRt
                // passes 1 and casts to the float array form.
                RelightCallable(this, spec, bitmapSource, geometry, ioMetadata, 0).invoke() as PreparedByteBufferInput
            } else {
                PreprocessTask(this, spec, bitmapSource, geometry, metadata, 0).invoke() as PreparedByteBufferInput
            }
        }
        // Both timing records come from the prepared input, so they are taken after preprocess has
        // finished.
        trace.recordStageTimings(prepared.gpuPreprocessTiming)
        trace.recordCounters(prepared.nativePreprocessTiming)
        // Native IO outputs are 16 bit (2 bytes per element); preserved IO outputs are 32 bit
        // floats (4 bytes). Each buffer is sized from that tensor's element count.
        val buffers = outputs.map { if (nativeIo) allocateShortBuffer(it.elementCount) else allocateFloatBuffer(it.elementCount) }
        val result = trace.measure("inference") {
            // inferMaterials takes its output buffers in the order albedo, alpha, roughness,
            // specular, normal, metallic. So the indexes 1, 5, 2, 4, 0, 3 map each buffer to its
            // own tensor. Reordering either list swaps maps.
            inferMaterials(model, metadata, prepared.buffer, buffers[1], buffers[5], buffers[2], buffers[4], buffers[0], buffers[3])
        }
        Logger.info(TAG, "qnn material run: execute=${result.executeUs}us, timing=${result.timingSummary}")
        trace.measure("postprocess") {
            // The last argument is 0 for native IO and 1 for float output, matching how the
            // buffers above were allocated.
            PostprocessTask(
                this, buffers[0], buffers[1], buffers[2], buffers[3], buffers[4], buffers[5],
                ioMetadata ?: metadata, prepared, geometry,
                files[0], files[1], files[2], files[3], files[4], files[5],
                if (nativeIo) 0 else 1,
            ).invoke()
        }
        return "QNN"
    }

    private fun runLiteRt(
        model: ModelFiles,
        metadata: MaterialModelIoMetadata,
        spec: NativeInputSpec,
        bitmapSource: File,
        files: List<File>,
        trace: InferenceTrace,
    ): String {
        val prepared = trace.measure("preprocess") {
            // Mode 1 yields a FloatArray for LiteRT instead of a direct ByteBuffer.
            PreprocessTask(this, spec, bitmapSource, geometry, metadata, 1).invoke() as PreparedFloatArrayInput
        }
        trace.recordCounters(prepared.nativePreprocessTiming)
        // LiteRT writes all outputs back to back into one array. elementCounts gives each
        // segment's length and elementCount their sum.
        val outputs = ModelOutputs.buildOutputs(metadata)
        val values = FloatArray(outputs.elementCount)
        // Last cancellation check before the native call. After that, the signal is handed to
        // LiteRT itself.
        cancellationSignal.throwIfCancelled("inference_start")
        val result = trace.measure("inference") {
            LiteRtNativeInference.inferMultiOutput(
                modelFile = model.modelFile,
                inputFloats = prepared.floats,
                outputFloats = values,
                outputElementCounts = outputs.elementCounts,
                cpuThreadNum = Runtime.getRuntime().availableProcessors().coerceAtLeast(1),
                cancellationSignal = cancellationSignal,
            )
        }
        trace.measure("postprocess") {
            // File order differs from the QNN path: reflect and alpha first, then normal,
            // basecolor, roughness and metallic.
            MaterialPostprocessTask(this, values, outputs, prepared, geometry, files[4], files[5], files[0], files[1], files[2], files[3]).invoke()
        }
        return result.delegateName
    }

    /**
     * Runs the QNN context binary once with one input and six output buffers.
     */
    internal fun inferMaterials(
        modelFiles: ModelFiles,
        materialSet: MaterialModelIoMetadata,
        inputBuffer: ByteBuffer,
        packedAlbedoCanvasBuffer: ByteBuffer,
        packedAlphaCanvasBuffer: ByteBuffer,
        packedRoughnessCanvasBuffer: ByteBuffer,
        packedSpecularCanvasBuffer: ByteBuffer,
        packedNormalCanvasBuffer: ByteBuffer,
        packedMetallicCanvasBuffer: ByteBuffer,
    ): TimedResult {
        // Loads the native library before the first native call below.
        RelightMaterialQnnNative.ensureLoaded()
        cancellationSignal.throwIfCancelled("qnn_stage_start")
        // Only the channel counts are taken from this list, in the same normal-to-alpha order the
        // native call expects.
        val outputs = listOf(materialSet.normal, materialSet.albedo, materialSet.roughness, materialSet.metallic, materialSet.specular, materialSet.alpha)
        val nativeLibDir = appContext.applicationInfo.nativeLibraryDir
        // Clears stage cancellation in the native layer before this run starts.
        RelightMaterialQnnNative.nativeClearStageCancellation()
        // Returns the execute time in microseconds, or a negative status on failure.
        val executeUs = RelightMaterialQnnNative.nativeRunStagePackedNativeSixOutputs(
            stageKey = "relight_material",
            graphName = materialSet.graphName,
            contextBinaryPath = modelFiles.modelFile.absolutePath,
            nativeLibDir = nativeLibDir,
            dspLibDir = nativeLibDir,
            stubLibPath = File(nativeLibDir, "libQnnHtpPrepare.so").absolutePath,
            qnnIoMode = (materialSet.qnnIoMode ?: IoMode.PRESERVE_IO).code,
            vtcmMb = 8,
            inputBuffer = inputBuffer,
            normalOutputBuffer = packedNormalCanvasBuffer,
            albedoOutputBuffer = packedAlbedoCanvasBuffer,
            roughnessOutputBuffer = packedRoughnessCanvasBuffer,
            metallicOutputBuffer = packedMetallicCanvasBuffer,
            specularOutputBuffer = packedSpecularCanvasBuffer,
            alphaOutputBuffer = packedAlphaCanvasBuffer,
            inputTensorLayout = materialSet.input.layout.code,
            inputTensorChannels = materialSet.input.channels,
            outputTensorLayouts = materialSet.getTextureFormats(),
            outputTensorChannels = outputs.map { it.channels }.toIntArray(),
            useSharedInput = false,
        )
        // A negative return is the native failure code.
        if (executeUs < 0L) {
            throw IOException("QNN material stage failed: status=$executeUs")
        }
        cancellationSignal.throwIfCancelled("qnn_stage_complete")
        // The second value is the current elapsed realtime converted from milliseconds to
        // microseconds. The summary is an empty string when native code returns null.
        return TimedResult(executeUs, SystemClock.elapsedRealtime() * 1000L, RelightMaterialQnnNative.nativeGetLastStageTimingSummary().orEmpty())
    }

    fun postprocessFloat(
        name: String,
        buffer: ByteBuffer,
        tensor: MaterialIoTensor,
        meta: ResizeMeta,
        geometry: ModelGeometry,
        transform: OutputTransform,
        kind: Int,
        file: File,
    ): PostprocessStageTiming = timed(name) {
        // The trailing 2 selects the float buffer form of RelightStepAction. postprocessNativeIo
        // passes 1 for quantized buffers.
        RelightStepAction(this, buffer, tensor, geometry, meta, transform, kind, file, 2).invoke()
    }

    fun postprocessNativeIo(
        name: String,
        buffer: ByteBuffer,
        tensor: NativeIoTensorQuantization,
        meta: ResizeMeta,
        geometry: ModelGeometry,
        transform: OutputTransform,
        kind: Int,
        file: File,
    ): PostprocessStageTiming = timed(name) {
        RelightStepAction(this, buffer, tensor, geometry, meta, transform, kind, file, 1).invoke()
    }

    /**
     * Writer of one float output: index 0..5 is normal, albedo, roughness, metallic, specular and
     * alpha. Only albedo, and a specular with three or more channels, are written as color.
     */
    fun floatOutputTask(
        values: FloatArray,
        outputs: MaterialFloatOutputMetadata,
        meta: ResizeMeta,
        geometry: ModelGeometry,
        transform: OutputTransform,
        file: File,
        index: Int,
    ): Function0<Any> {
        // Any index outside 0..4, not only 5, falls through to alpha.
        val tensor = when (index) {
            0 -> outputs.normal
            1 -> outputs.albedo
            2 -> outputs.roughness
            3 -> outputs.metallic
            4 -> outputs.specular
            else -> outputs.alpha
        }
        // Kind 0 marks the normal map, 1 color and 2 single channel. For example, a 1-channel
        // specular gets 2, and a 3-channel specular gets 1.
        val kind = when (index) {
            0 -> 0
            1 -> 1
            4 -> if (tensor.channels >= 3) 1 else 2
            else -> 2
        }
        return RelightStepAction(values, tensor, geometry, meta, transform, kind, file)
    }

    fun preprocessNchwBuffer(bitmap: Bitmap, meta: ResizeMeta, geometry: ModelGeometry, tensor: MaterialIoTensor): ByteBuffer {
        // The buffer is sized from the tensor, but it is filled as 3-channel NCHW whatever layout
        // the tensor declares. checkNchwFloatInput is the matching check.
        val buffer = allocateFloatBuffer(tensor.elementCount)
        // Index is an element index, so the byte offset is index times 4 for a float.
        fillCanvas(bitmap, meta, TensorLayout.NCHW, 3) { index, value -> buffer.putFloat(index * 4, value) }
        return buffer
    }

    fun preprocessFloatBuffer(bitmap: Bitmap, meta: ResizeMeta, geometry: ModelGeometry, tensor: MaterialIoTensor): ByteBuffer {
        val buffer = allocateFloatBuffer(tensor.elementCount)
        // Unlike preprocessNchwBuffer, this uses the tensor's own layout and channel count.
        fillCanvas(bitmap, meta, tensor.layout, tensor.channels) { index, value -> buffer.putFloat(index * 4, value) }
        return buffer
    }

    fun preprocessCpuNchw(bitmap: Bitmap, meta: ResizeMeta, geometry: ModelGeometry, tensor: MaterialIoTensor): FloatArray {
        val values = FloatArray(tensor.elementCount)
        fillCanvas(bitmap, meta, TensorLayout.NCHW, 3) { index, value -> values[index] = value }
        return values
    }

    fun preprocessCpuFloat(bitmap: Bitmap, meta: ResizeMeta, geometry: ModelGeometry, tensor: MaterialIoTensor): FloatArray {
        val values = FloatArray(tensor.elementCount)
        fillCanvas(bitmap, meta, tensor.layout, tensor.channels) { index, value -> values[index] = value }
        return values
    }

    /**
     * Quantizes to unsigned 16 bit NHWC: q = value / scale - offset, clamped to 0..65535.
     */
    fun preprocessNativeIo(bitmap: Bitmap, meta: ResizeMeta, geometry: ModelGeometry, input: NativeIoTensorQuantization): ByteBuffer {
        // Two bytes per element. The fill is always NHWC, which checkNativeIoInput requires of the
        // tensor.
        val buffer = allocateShortBuffer(input.tensor.elementCount)
        fillCanvas(bitmap, meta, TensorLayout.NHWC, input.tensor.channels) { index, value ->
            val quantized = (value / input.scale - input.offset).roundToInt().coerceIn(0, 65535)
            // Values above 32767 wrap negative as a Short, but the 16 bits stored are the unsigned
            // value.
            buffer.putShort(index * 2, quantized.toShort())
        }
        return buffer
    }

    /**
     * Writes the bitmap's RGB(A) in 0..1 at padLeft/padTop of the canvas; the padding stays 0.
     */
    private fun fillCanvas(bitmap: Bitmap, meta: ResizeMeta, layout: TensorLayout, channels: Int, put: (Int, Float) -> Unit) {
        cancellationSignal.throwIfCancelled("preprocess_bitmap")
        // Clamps the copied area so that pad plus bitmap never runs past the canvas edge.
        val width = min(bitmap.width, MODEL_WIDTH - meta.padLeft)
        val height = min(bitmap.height, MODEL_HEIGHT - meta.padTop)
        val row = IntArray(width)
        // 1088 * 1440 = 1,566,720 elements per channel plane.
        val plane = MODEL_WIDTH * MODEL_HEIGHT
        for (y in 0 until height) {
            // Reads one row per call. Stride is the bitmap width, and only the first width pixels
            // are used.
            bitmap.getPixels(row, 0, bitmap.width, 0, y, width, 1)
            for (x in 0 until width) {
                val pixel = row[x]
                val position = (y + meta.padTop) * MODEL_WIDTH + x + meta.padLeft
                for (channel in 0 until channels) {
                    val component = when (channel) {
                        0 -> pixel shr 16 and 0xff
                        1 -> pixel shr 8 and 0xff
                        2 -> pixel and 0xff
                        else -> pixel ushr 24
                    }
                    // Example: with padLeft 4 and padTop 0, pixel (0,0) has position 4. In NCHW
                    // its green value goes to 1,566,720 + 4, and in 3-channel NHWC to 4 * 3 + 1 =
                    // 13.
                    val index = if (layout == TensorLayout.NCHW) channel * plane + position else position * channels + channel
                    // Only content positions are written. The zero padding comes from freshly
                    // allocated storage, which is zero on allocation.
                    put(index, component / 255f)
                }
            }
        }
    }

    private fun buildInputSpec(inputFile: File, mirrorHorizontal: Boolean): NativeInputSpec {
        // Extension check only, case-insensitive. File content is not inspected.
        val isExr = inputFile.extension.equals("exr", ignoreCase = true)
        val (width, height) = if (isExr) {
            ImageUtils.readExrSize(inputFile).let { it.width to it.height }
        } else {
            // Bounds-only decode: no pixels are allocated, and a failed decode leaves outWidth and
            // outHeight at -1, which the check below rejects.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(inputFile.absolutePath, options)
            options.outWidth to options.outHeight
        }
        if (width <= 0 || height <= 0) throw IOException("failed to read relight input size: ${inputFile.absolutePath}")
        // A landscape photo is turned counter-clockwise onto the portrait canvas.
        val rotateCcw = width > height
        // Width and height are swapped for a rotated image. For example, 4000 x 3000 is fitted as
        // 3000 x 4000.
        val meta = fitCanvas(if (rotateCcw) height else width, if (rotateCcw) width else height)
        return NativeInputSpec(
            inputFile,
            isExr,
            width,
            height,
            rotateCcw,
            mirrorHorizontal,
            meta,
            OutputTransform.of(rotateCcw, mirrorHorizontal),
        )
    }

    private fun checkExistingMaps(normal: File, baseColor: File): RelightResult2 {
        fun decodable(file: File): Boolean {
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, options)
            return options.outWidth > 0 && options.outHeight > 0
        }
        // Each decode probe runs only when isFile is true, so a missing map is never passed to the
        // decoder.
        return RelightResult2(normal.isFile, normal.isFile && decodable(normal), baseColor.isFile, baseColor.isFile && decodable(baseColor))
    }

    private inline fun timed(name: String, block: () -> Any): PostprocessStageTiming {
        val start = SystemClock.elapsedRealtime()
        // The block's result is dropped. Only the elapsed milliseconds are returned.
        block()
        return PostprocessStageTiming(name, SystemClock.elapsedRealtime() - start)
    }

    companion object {
        private const val TAG = "NormalMapInference"
        private const val MODEL_WIDTH = 1088
        private const val MODEL_HEIGHT = 1440
        private val OUTPUT_FILE_NAMES = listOf("normal.png", "basecolor.png", "roughness.png", "metallic.png", "reflect.png", "alpha.png")

        /** Names of the six GPU preprocess stage durations, in GpuTiming order. */
        @JvmField
        val gpuStageNames = listOf("gpu_decode", "gpu_upload", "gpu_resize", "gpu_raster", "gpu_readback", "gpu_pack")

        /** Names of the three native CPU preprocess stage durations, in StageTiming order. */
        @JvmField
        val nativeStageNames = listOf("native_decode", "native_resize", "native_pack")

        /**
         * Created on first use and shared by every instance. It has between 1 and 6 threads.
         */
        private val pool: ExecutorService by lazy {
            Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors().coerceIn(1, 6))
        }

        /**
         * Runs the tasks on the shared pool and returns their results in task order. The first
         * failure is rethrown after every task finished.
         */
        @JvmStatic
        fun runParallel(tasks: List<*>): List<Any?> {
            // Each task must be a no-argument function. Any other element fails with a
            // ClassCastException inside its future, which then shows up as a failure below.
            val futures = tasks.map { task -> pool.submit(Callable { (task as () -> Any?).invoke() }) }
            var failure: Throwable? = null
            // Every future is awaited before any throw, so no task is still running on the pool
            // when this returns or fails.
            val results = futures.map { future ->
                try {
                    future.get()
                } catch (e: ExecutionException) {
                    // Keeps the first failure in task order, not in time order, unwrapped from
                    // ExecutionException.
                    if (failure == null) failure = e.cause ?: e
                    null
                }
            }
            failure?.let { throw it }
            return results
        }

        @JvmStatic
        fun checkMaterialInput(tensor: MaterialIoTensor) {
            // For 3 channels the count must be 3 * 1,566,720 = 4,700,160.
            require(tensor.channels in 3..4 && tensor.elementCount == tensor.channels * MODEL_WIDTH * MODEL_HEIGHT) {
                "Unexpected material input tensor: ${tensor.name}, channels=${tensor.channels}, elements=${tensor.elementCount}"
            }
        }

        @JvmStatic
        fun checkNchwFloatInput(tensor: MaterialIoTensor) {
            // A blank dtype is accepted as float.
            require(tensor.layout == TensorLayout.NCHW && tensor.channels == 3 && (tensor.dtype.isBlank() || tensor.dtype.lowercase().startsWith("float"))) {
                "Native NCHW preprocess needs a 3-channel float NCHW input: ${tensor.name}"
            }
        }

        @JvmStatic
        fun checkNativeIoInput(input: NativeIoTensorQuantization) {
            checkMaterialInput(input.tensor)
            // A positive scale keeps the division in preprocessNativeIo from dividing by zero or
            // flipping sign.
            require(input.tensor.layout == TensorLayout.NHWC && input.scale > 0f) {
                "Native IO input must be quantized NHWC: ${input.tensor.name}"
            }
        }

        @JvmStatic
        fun allocateFloatBuffer(elementCount: Int): ByteBuffer =
            ByteBuffer.allocateDirect(elementCount * 4).order(ByteOrder.nativeOrder())

        @JvmStatic
        fun allocateShortBuffer(elementCount: Int): ByteBuffer =
            ByteBuffer.allocateDirect(elementCount * 2).order(ByteOrder.nativeOrder())

        /**
         * Decodes nativeInput, or sourceFile when nativeInput is not decodable here (EXR), turns a
         * landscape image counter-clockwise and scales it to fit the model canvas.
         */
        @JvmStatic
        fun decodeSourceBitmap(nativeInput: File, sourceFile: File, geometry: ModelGeometry): DecodedInput {
            val options = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 }
            // Both decodes share the same options. Only when both return null is the failure
            // raised, naming sourceFile.
            val decoded = BitmapFactory.decodeFile(nativeInput.absolutePath, options)
                ?: BitmapFactory.decodeFile(sourceFile.absolutePath, options)
                ?: throw IOException("failed to decode relight input: ${sourceFile.absolutePath}")
            val rotateCcw = decoded.width > decoded.height
            val meta = fitCanvas(if (rotateCcw) decoded.height else decoded.width, if (rotateCcw) decoded.width else decoded.height)
            val matrix = Matrix()
            // -90 degrees is counter-clockwise, matching the rotation used in buildInputSpec.
            if (rotateCcw) matrix.postRotate(-90f)
            // With filtering, so the rotated bitmap is resampled smoothly.
            val oriented = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
            val scaled = Bitmap.createBitmap(meta.scaledWidth, meta.scaledHeight, Bitmap.Config.ARGB_8888)
            // Draws the oriented image stretched to the scaled size. The model canvas padding is
            // added later by fillCanvas.
            Canvas(scaled).drawBitmap(
                oriented,
                android.graphics.Rect(0, 0, oriented.width, oriented.height),
                android.graphics.Rect(0, 0, meta.scaledWidth, meta.scaledHeight),
                Paint(Paint.FILTER_BITMAP_FLAG),
            )
            // The identity check stops the decoded bitmap from being recycled twice when
            // createBitmap hands back that same bitmap.
            if (oriented !== decoded) oriented.recycle()
            decoded.recycle()
            // Mirroring is never set on this path. Only buildInputSpec takes mirrorHorizontal.
            return DecodedInput(scaled, meta, OutputTransform.of(rotateCcw, false))
        }

        /**
         * Fits width x height (already portrait) into the canvas, centered. For example 3000 x 4000
         * gives 1080 x 1440 at padLeft 4.
         */
        private fun fitCanvas(width: Int, height: Int): ResizeMeta {
            // Example: 1000 x 1000 gives scale min(1.088, 1.44) = 1.088, so the image becomes 1088
            // x 1088 with padLeft 0 and padTop 176.
            val scale = min(MODEL_WIDTH.toDouble() / width, MODEL_HEIGHT.toDouble() / height)
            // Very small inputs are kept at least 1 pixel wide and high.
            val scaledWidth = (width * scale).roundToInt().coerceIn(1, MODEL_WIDTH)
            val scaledHeight = (height * scale).roundToInt().coerceIn(1, MODEL_HEIGHT)
            return ResizeMeta(
                scaledWidth,
                scaledHeight,
                (MODEL_WIDTH - scaledWidth) / 2,
                (MODEL_HEIGHT - scaledHeight) / 2,
                MODEL_WIDTH,
                MODEL_HEIGHT,
            )
        }

        /**
         * Reads the model IO description: graph_name, the optional qnn_io_mode ("native_io" or
         * "preserve_io"), and the input and output tensors with name, dtype, shape, layout,
         * quantization and tflite_output_order.
         */
        fun readModelIo(file: File): MaterialModelIoMetadata {
            val root = JSONObject(file.readText(StandardCharsets.UTF_8))
            val inputs = root.getJSONArray("inputs")
            // Guards the first() call on the parsed inputs below. Only the first input tensor is
            // used.
            require(inputs.length() > 0) { "model io has no input" }
            // Outputs are sorted before lookup, so outputs keeps that sorted order. The six named
            // lookups below are matched by name and do not depend on it.
            val outputs = parseTensors(root.getJSONArray("outputs")).sortedWith(MultiKeyComparator(3))
            // A missing output name fails the whole read with its name in the message.
            fun output(name: String) = outputs.firstOrNull { it.name == name }
                ?: throw IllegalArgumentException("Missing output tensor: $name")
            val names = PredictionOutputNames.OUTPUT_NAMES
            return MaterialModelIoMetadata(
                graphName = root.getString("graph_name"),
                qnnIoMode = when (root.optString("qnn_io_mode")) {
                    "native_io" -> IoMode.NATIVE_IO
                    "preserve_io" -> IoMode.PRESERVE_IO
                    else -> null
                },
                input = parseTensors(inputs).first(),
                outputs = outputs,
                normal = output(names[0]),
                albedo = output(names[1]),
                roughness = output(names[2]),
                metallic = output(names[3]),
                specular = output(names[4]),
                alpha = output(names[5]),
            )
        }

        private fun parseTensors(array: JSONArray): List<MaterialIoTensor> = (0 until array.length()).map { index ->
            val json = array.getJSONObject(index)
            val shapeJson = json.getJSONArray("shape")
            val shape = IntArray(shapeJson.length()) { shapeJson.getInt(it) }
            // Any layout other than NHWC, including a missing layout, is treated as NCHW.
            val layout = if (json.optString("layout").equals("NHWC", ignoreCase = true)) TensorLayout.NHWC else TensorLayout.NCHW
            val quantization = json.optJSONObject("quantization")
            MaterialIoTensor(
                name = json.getString("name"),
                dtype = json.optString("dtype"),
                shape = shape,
                layout = layout,
                channels = if (layout == TensorLayout.NCHW) shape.getOrElse(1) { 1 } else shape.last(),
                elementCount = shape.fold(1) { acc, dim -> acc * dim },
                tfliteOutputOrder = if (json.has("tflite_output_order")) json.getInt("tflite_output_order") else null,
                quantizationScale = quantization?.optDouble("scale")?.toFloat(),
                quantizationOffset = quantization?.optInt("offset"),
            )
        }

        private fun nativeIoMetadata(metadata: MaterialModelIoMetadata): MaterialNativeIoMetadata {
            fun quantized(tensor: MaterialIoTensor) = NativeIoTensorQuantization(
                tensor,
                tensor.quantizationScale ?: throw IllegalArgumentException("Missing quantization scale: ${tensor.name}"),
                tensor.quantizationOffset ?: throw IllegalArgumentException("Missing quantization offset: ${tensor.name}"),
            )
            // Input first, then the six outputs in normal-to-alpha order. The first tensor lacking
            // a scale or offset throws.
            return MaterialNativeIoMetadata(
                quantized(metadata.input),
                quantized(metadata.normal),
                quantized(metadata.albedo),
                quantized(metadata.roughness),
                quantized(metadata.metallic),
                quantized(metadata.specular),
                quantized(metadata.alpha),
            )
        }
    }
}
