/*
 * Runs one of three tasks behind a no-argument function type, chosen by an integer selector, with
 * its inputs passed as five untyped slots that invoke casts. Selector 0 prepares a native-IO input
 * buffer for normal-map inference. It tries a GPU decode, then a native CPU decode, then a Bitmap
 * decode, and moves to the next stage on IOException. Selector 1 reads a cube LUT from app assets
 * and rejects it unless its domain and, when one is given, its canonical SHA-256 match. Any other
 * selector launches a debug task in a coroutine and returns Unit without waiting.
 */
package app.relight

import ai.ellalin.lumaq.relight.RelightInputPreprocessor
import ai.ellalin.network.camera.CameraApiClient
import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import app.relight.debug.debugTaskLambda
import app.util.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import lut.CubeLutLoader
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import kotlin.text.Charsets

/**
 * The meaning and type of first through fifth depend on selector; a slot holding the wrong type
 * makes invoke throw ClassCastException at its cast.
 */
class RelightCallable(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val fifth: Any?,
    private val selector: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        when (selector) {
            0 -> {
                // Slots for selector 0 are the inference, the input spec, the source file, the
                // model geometry and the IO metadata, whose input contract sets the tensor size
                // and the scale and offset.
                val inference = first as NormalMapInference
                val spec = second as NativeInputSpec
                val outputTransform = spec.outputTransform
                val nativeInputFile = spec.file
                val nativeInputIsExr = spec.isExr
                val meta = spec.meta
                val sourceFile = third as java.io.File
                val config = fourth as ModelGeometry
                val contract = (fifth as MaterialNativeIoMetadata).input
                val cancellationSignal = inference.cancellationSignal
                // Each label names its checkpoint, so a cancellation shows whether it came before
                // or after a given decode.
                cancellationSignal.throwIfCancelled("decode_preprocess_gpu_native_io_start")
                NormalMapInference.checkNativeIoInput(contract)
                // The buffer is sized from the contract's element count before decoding, and the
                // preprocessor fills it in place.
                val byteBuffer = NormalMapInference.allocateShortBuffer(contract.tensor.elementCount)
                try {
                    val gpuDecodeDevice = RelightInputPreprocessor
                        .preprocessToNhwcUInt16BufferGpu(
                            nativeInputFile,
                            nativeInputIsExr,
                            spec.decodeWidth,
                            spec.decodeHeight,
                            spec.rotateCcw,
                            meta.scaledWidth,
                            meta.scaledHeight,
                            meta.padLeft,
                            meta.padTop,
                            contract.scale,
                            contract.offset,
                            byteBuffer
                        )
                    // Rewind so the consumer reads from position zero, wherever the preprocessor
                    // left the position.
                    byteBuffer.rewind()
                    cancellationSignal.throwIfCancelled("decode_preprocess_gpu_native_io_complete")
                    // The GPU path records its decode device in the last slot and leaves the CPU
                    // device slot null.
                    return PreparedByteBufferInput(
                        byteBuffer,
                        meta,
                        outputTransform,
                        null,
                        gpuDecodeDevice
                    )
                } catch (error: IOException) {
                    // Only an IOException moves on to the next stage; any other exception
                    // propagates out of invoke.
                    Logger.log(
                        Log.WARN,
                        "NormalMapInference",
                        "GPU CPU-RGBA native_io decode_preprocess failed; fallback to CPU path: ${nativeInputFile.absolutePath}",
                        error
                    )
                    cancellationSignal.throwIfCancelled("decode_preprocess_native_io_start")
                    NormalMapInference.checkNativeIoInput(contract)
                    // A fresh buffer is allocated rather than reusing the one the GPU attempt may
                    // have partly written.
                    val fallbackByteBuffer = NormalMapInference.allocateShortBuffer(contract.tensor.elementCount)
                    try {
                        val nativeDecodeDevice = RelightInputPreprocessor
                            .preprocessToNhwcUInt16Buffer(
                                nativeInputFile,
                                nativeInputIsExr,
                                spec.decodeWidth,
                                spec.decodeHeight,
                                spec.rotateCcw,
                                meta.scaledWidth,
                                meta.scaledHeight,
                                meta.padLeft,
                                meta.padTop,
                                contract.scale,
                                contract.offset,
                                fallbackByteBuffer
                            )
                        fallbackByteBuffer.rewind()
                        cancellationSignal.throwIfCancelled("decode_preprocess_native_io_complete")
                        // The CPU path puts its decode device in the fourth slot and leaves the
                        // GPU slot null.
                        return PreparedByteBufferInput(
                            fallbackByteBuffer,
                            meta,
                            outputTransform,
                            nativeDecodeDevice,
                            null
                        )
                    } catch (error: IOException) {
                        Logger.log(
                            Log.WARN,
                            "NormalMapInference",
                            "native NHWC uint16 decode_preprocess failed; fallback to Bitmap path: ${nativeInputFile.absolutePath}",
                            error
                        )
                        // In the last fallback, meta and output transform come from this Bitmap
                        // decode, not from spec.
                        val decoded = NormalMapInference.decodeSourceBitmap(
                            nativeInputFile,
                            sourceFile,
                            config
                        )
                        val bitmap = decoded.bitmap
                        // The finally recycles the bitmap only after preprocessNativeIo has
                        // returned and the result is built, and it also runs when preprocessing
                        // throws.
                        return try {
                            PreparedByteBufferInput(
                                inference.preprocessNativeIo(
                                    bitmap,
                                    decoded.meta,
                                    config,
                                    contract
                                ),
                                decoded.meta,
                                decoded.outputTransform,
                                null,
                                null
                            )
                        } finally {
                            bitmap.recycle()
                        }
                    }
                }
            }

            1 -> {
                // Slots for selector 1 are the context used for assets, the asset path, the
                // expected domain min and max, and an optional expected hash.
                val app = first as Context
                val lutAssetPath = second as String
                val expectedMin = third as FloatArray
                val expectedMax = fourth as FloatArray
                val expectedSha = fifth as String?
                val parsed = app.assets.open(lutAssetPath).use { input ->
                    CubeLutLoader.parseCube(
                        BufferedReader(InputStreamReader(input, Charsets.UTF_8)),
                        lutAssetPath
                    )
                }
                // The domain must equal the expected arrays element for element with no tolerance,
                // so an expected min of [0,0,0] rejects a parsed [0,0,0.001]; arrays of different
                // lengths also fail.
                if (
                    !parsed.domainMin.contentEquals(expectedMin) ||
                    !parsed.domainMax.contentEquals(expectedMax)
                ) {
                    throw IOException(
                        "LUT domain mismatch for $lutAssetPath: " +
                            "${parsed.domainMin.contentToString()}..${parsed.domainMax.contentToString()} != " +
                            "${expectedMin.contentToString()}..${expectedMax.contentToString()}"
                    )
                }
                // A null expected hash skips this check; otherwise letter case is ignored, so
                // upper- and lowercase digests both match.
                if (expectedSha != null && !parsed.canonicalSha256.equals(expectedSha, ignoreCase = true)) {
                    throw IOException(
                        "Canonical SHA-256 mismatch for $lutAssetPath: ${parsed.canonicalSha256} != $expectedSha"
                    )
                }
                Logger.info(
                    "CubeAssetLoader",
                    "Loaded camera LUT: $lutAssetPath, sha256=${parsed.canonicalSha256}"
                )
                // Reached only after both checks pass; a failed check surfaces to the caller as an
                // IOException.
                return parsed
            }

            else -> {
                // Slots for any other selector are the scope, the context, the API client and two
                // string states handed to the debug task.
                val scope = first as CoroutineScope
                val app = second as Context
                val localApiClient = third as CameraApiClient
                val debugStatusText = fourth as MutableState<String>
                val lastWsMsg = fifth as MutableState<String>
                // The casts run before launch, so a wrong slot type fails synchronously, while the
                // debug task itself runs later on the scope.
                scope.launch {
                    debugTaskLambda(app, localApiClient, debugStatusText, lastWsMsg)
                }
                // Returns right after launching; the caller does not wait for the debug task.
                return Unit
            }
        }
    }
}
