/*
 * Exposes the JNI functions of liblq_qnn_stage directly: staged runs with one input buffer and six
 * output buffers, plus cancellation, release and diagnostic calls. Only ensureLoaded loads the
 * library, so callers must call it before any external here; otherwise a native call can fail with
 * UnsatisfiedLinkError.
 */
package ai.ellalin.lumaq.relight

import java.io.IOException
import java.nio.ByteBuffer

internal object RelightMaterialQnnNative {
    // Holds the load failure, or null when the library loaded.
    private val libraryLoad = lazy { runCatching { System.loadLibrary("lq_qnn_stage") }.exceptionOrNull() }

    @Throws(IOException::class)
    fun ensureLoaded() {
        // The lazy property caches a load failure, and it is rethrown as IOException on every
        // later call.
        libraryLoad.value?.let {
            throw IOException(
                "Failed to load relight native library liblq_qnn_stage.so. Reinstall the complete APK built with native QNN enabled.",
                it,
            )
        }
    }

    external fun nativePrewarmSharedStageRuntime(
        nativeLibDir: String,
        dspLibDir: String,
        stubLibPath: String,
    ): Boolean

    external fun nativeRunStagePackedNativeSixOutputs(
        stageKey: String,
        graphName: String,
        contextBinaryPath: String,
        nativeLibDir: String,
        dspLibDir: String,
        stubLibPath: String,
        qnnIoMode: Int,
        vtcmMb: Int,
        inputBuffer: ByteBuffer,
        normalOutputBuffer: ByteBuffer,
        albedoOutputBuffer: ByteBuffer,
        roughnessOutputBuffer: ByteBuffer,
        metallicOutputBuffer: ByteBuffer,
        specularOutputBuffer: ByteBuffer,
        alphaOutputBuffer: ByteBuffer,
        inputTensorLayout: Int,
        inputTensorChannels: Int,
        outputTensorLayouts: IntArray,
        outputTensorChannels: IntArray,
        useSharedInput: Boolean,
    ): Long

    /**
     * These calls take no arguments, so they act on state that the native library keeps between
     * calls.
     */
    external fun nativeCancelActiveStageExecutions()

    external fun nativeClearStageCancellation()

    external fun nativeReleaseCachedStages()

    external fun nativeGetLastStagePeakRssKb(): Long

    external fun nativeGetLastStageTimingSummary(): String?
}
