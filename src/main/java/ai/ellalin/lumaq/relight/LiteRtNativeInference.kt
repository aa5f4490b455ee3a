/*
 * Runs a model file through a JNI library that is loaded on first use, reading the input floats
 * and writing into a caller-owned output array. Both infer and inferMultiOutput first rethrow any
 * cached load failure. They then give the native call a fresh five-slot array for stage durations
 * and pass the returned status, with that array, to toResult. toResult turns status 0 into a
 * LiteRtNativeResult, status 100 into RelightCancelledException and every other status into
 * IOException, asking native code for the delegate name and error text after the run.
 */
package ai.ellalin.lumaq.relight

import app.relight.LiteRtAccelerator
import app.relight.LiteRtNativeResult
import app.relight.RelightCancelledException
import app.util.Logger
import java.io.File
import java.io.IOException

internal object LiteRtNativeInference {
    @Throws(IOException::class)
    fun infer(
        modelFile: File,
        inputFloats: FloatArray,
        outputFloats: FloatArray,
        accelerator: LiteRtAccelerator,
        cpuThreadNum: Int,
        gpuCacheDir: File?,
        gpuModelCacheKey: String,
        cancellationSignal: RelightCancellationSignal,
    ): LiteRtNativeResult {
        // The lazy property tries the load only once per process, so after a failure every call
        // throws here with the same cause and never reaches a native function.
        libraryLoad.value?.let {
            throw IOException(
                "Failed to load relight native library liblq_litert_inference.so. Reinstall the complete APK built with native QNN enabled.",
                it,
            )
        }

        // The native call fills these slots with per-stage durations in milliseconds; on success
        // the result holds this same array, not a copy.
        val timings = LongArray(5)
        val resultCode =
            nativeRun(
                modelPath = modelFile.absolutePath,
                inputFloats = inputFloats,
                outputFloats = outputFloats,
                accelerator = accelerator.code,
                cpuThreadNum = cpuThreadNum,
                npuBackend = 0,
                nativeLibraryDir = "",
                npuCacheDir = "",
                gpuCacheDir = gpuCacheDir?.absolutePath.orEmpty(),
                gpuModelCacheKey = gpuModelCacheKey,
                cancellationSignal = cancellationSignal,
                stageDurationsMs = timings,
            )
        return toResult(resultCode, accelerator, timings)
    }

    @Throws(IOException::class)
    fun inferMultiOutput(
        modelFile: File,
        inputFloats: FloatArray,
        outputFloats: FloatArray,
        outputElementCounts: IntArray,
        cpuThreadNum: Int,
        cancellationSignal: RelightCancellationSignal,
    ): LiteRtNativeResult {
        // The multi-output path reports the CPU accelerator, so a blank native delegate name falls
        // back to the CPU display name.
        val accelerator = LiteRtAccelerator.CPU
        libraryLoad.value?.let {
            throw IOException(
                "Failed to load relight native library liblq_litert_inference.so. Reinstall the complete APK built with native QNN enabled.",
                it,
            )
        }

        val timings = LongArray(5)
        val resultCode =
            nativeRunMultiOutput(
                modelPath = modelFile.absolutePath,
                inputFloats = inputFloats,
                outputFloats = outputFloats,
                outputElementCounts = outputElementCounts,
                accelerator = 1,
                cpuThreadNum = cpuThreadNum,
                npuBackend = 0,
                nativeLibraryDir = "",
                npuCacheDir = "",
                gpuCacheDir = "",
                gpuModelCacheKey = "",
                cancellationSignal = cancellationSignal,
                stageDurationsMs = timings,
            )
        return toResult(resultCode, accelerator, timings)
    }

    @Throws(IOException::class)
    fun toResult(
        resultCode: Int,
        accelerator: LiteRtAccelerator,
        timings: LongArray,
    ): LiteRtNativeResult =
        when (resultCode) {
            0 -> {
                // The delegate name reported by native code wins; a blank one falls back to the
                // requested accelerator's display name.
                val delegateName =
                    nativeLastDelegate()
                        .takeIf(String::isNotBlank)
                        ?: accelerator.displayName
                val errorMessage = nativeLastError()
                // Warns only when a non-CPU accelerator was requested, native code reports
                // delegate "CPU" and the error text is non-blank; the run still returns a normal
                // result with delegateName "CPU".
                if (accelerator != LiteRtAccelerator.CPU && delegateName == "CPU" && errorMessage.isNotBlank()) {
                    Logger.warn("LiteRtNativeInference", errorMessage)
                }
                LiteRtNativeResult(
                    delegateName = delegateName,
                    stageDurationsMs = timings,
                )
            }
            // Status 100 is reported when the native run was cancelled.
            100 -> {
                // timings is copied, so the exception keeps a snapshot that later writes to the
                // caller's array cannot change.
                throw RelightCancelledException(
                    stageName = "inference",
                    detail = "native cancellation",
                    delegateName = nativeLastDelegate().ifBlank { accelerator.displayName },
                    timings = timings.copyOf(),
                )
            }
            else -> {
                // Any other status, including negative ones, fails with both the status and the
                // native error text in the message.
                throw IOException(
                    "LiteRT native inference failed: status=$resultCode, error=${nativeLastError()}",
                )
            }
        }

    /**
     * Bound through JNI to the library that libraryLoad loads; its return value is the status that
     * toResult interprets.
     */
    private external fun nativeRun(
        modelPath: String,
        inputFloats: FloatArray,
        outputFloats: FloatArray,
        accelerator: Int,
        cpuThreadNum: Int,
        npuBackend: Int,
        nativeLibraryDir: String,
        npuCacheDir: String,
        gpuCacheDir: String,
        gpuModelCacheKey: String,
        cancellationSignal: RelightCancellationSignal,
        stageDurationsMs: LongArray,
    ): Int

    private external fun nativeRunMultiOutput(
        modelPath: String,
        inputFloats: FloatArray,
        outputFloats: FloatArray,
        outputElementCounts: IntArray,
        accelerator: Int,
        cpuThreadNum: Int,
        npuBackend: Int,
        nativeLibraryDir: String,
        npuCacheDir: String,
        gpuCacheDir: String,
        gpuModelCacheKey: String,
        cancellationSignal: RelightCancellationSignal,
        stageDurationsMs: LongArray,
    ): Int

    private external fun nativeLastDelegate(): String

    private external fun nativeLastError(): String

    // Holds the load failure, or null when the library loaded.
    private val libraryLoad = lazy { runCatching { System.loadLibrary("lq_litert_inference") }.exceptionOrNull() }
}
