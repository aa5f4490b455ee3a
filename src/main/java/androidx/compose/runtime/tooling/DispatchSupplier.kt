/*
 * Returns a value chosen by an integer selector. invoke passes the result of supply through an
 * unchecked cast to R. Depending on the selector, the result is Unit, a GeneratedMessageCodec
 * built with a given argument, or the outcome of loading a native library. Other selectors yield a
 * sized thread pool, the reflected SystemProperties.get method, or a DeviceIdentity built from
 * Build fields and system properties. Selector 24 calls selector 23 through a new instance.
 */
package androidx.compose.runtime.tooling

import ai.ellalin.lumaq.CameraCaptureActivity
import ai.ellalin.lumaq.diagnostics.DiagnosticThreadFactory
import ai.ellalin.lumaq.relight.LiteRtNativeInference
import ai.ellalin.lumaq.relight.RelightInputPreprocessor
import ai.ellalin.lumaq.relight.RelightMaterialPostprocessor
import ai.ellalin.lumaq.relight.RelightMaterialQnnNative
import ai.ellalin.lumaq.relight.RelightSourcePngEncoder
import android.os.Build
import app.camera2.GeneratedMessageCodec
import app.camera.creative.EngineBridge
import app.camera.creative.SessionState
import app.devicemodel.DeviceIdentity
import app.devicemodel.DeviceNames
import kotlin.text.L
import app.relight.LocalFaceParseAnalyzer
import java.util.concurrent.Executors

@Suppress("UNCHECKED_CAST")
class DispatchSupplier<R>(val selector: Int) : () -> R {

    /**
     * Because of erasure the cast checks nothing here, so a selector paired with the wrong R
     * throws ClassCastException only where the caller uses the value.
     */
    override fun invoke(): R = supply() as R

    /**
     * Any selector not listed, such as 7, falls through to the else branch.
     */
    private fun supply(): Any? = when (selector) {
            5 -> Unit
            6 -> {
        EngineBridge.supportedChannels
        // The state is set to READY before drainPending runs.
        EngineBridge.engineState = SessionState.READY
        EngineBridge.drainPending()
        Unit
            }
            8 -> GeneratedMessageCodec(3)
            9 -> GeneratedMessageCodec(3)
            10 -> GeneratedMessageCodec(0)
            11 -> GeneratedMessageCodec(1)
            12 -> GeneratedMessageCodec(2)
            13 -> GeneratedMessageCodec(0)
            14 -> GeneratedMessageCodec(1)
            15 -> GeneratedMessageCodec(2)
            16 -> GeneratedMessageCodec(0)
            17 -> {
        // Touch the object so it is initialized before its library is loaded
        LiteRtNativeInference
        // Yields the Throwable thrown by loadLibrary, or null once the library is loaded. A failed
        // load is therefore returned as a value rather than thrown.
        runCatching {
            System.loadLibrary("lq_litert_inference")
        }.exceptionOrNull()
            }
            18 -> run {
        LocalFaceParseAnalyzer
        // Thread count is the processor count clamped to 1..4, so 8 cores gives 4 threads and 1
        // core gives 1.
        Executors.newFixedThreadPool(
            Runtime.getRuntime().availableProcessors().coerceIn(minimumValue = 1, maximumValue = 4),
            DiagnosticThreadFactory(3),
        )
    }
            19 -> {
        RelightInputPreprocessor
        runCatching {
            System.loadLibrary("lq_relight_preprocess")
        }.exceptionOrNull()
            }
            20 -> {
        RelightMaterialPostprocessor
        runCatching {
            System.loadLibrary("lq_relight_preprocess")
        }.exceptionOrNull()
            }
            21 -> {
        RelightMaterialQnnNative
        runCatching {
            System.loadLibrary("lq_qnn_stage")
        }.exceptionOrNull()
            }
            22 -> {
        RelightSourcePngEncoder
        runCatching {
            System.loadLibrary("lq_relight_preprocess")
        }.exceptionOrNull()
            }
            // Null when the class or the method cannot be found or accessed.
            23 -> runCatching {
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
    }.getOrNull()
            24 -> run {
        val manufacturer = Build.MANUFACTURER.orEmpty()
        val model = Build.MODEL.orEmpty()
        // The hidden SystemProperties.get (selector 23); null when it cannot be reached.
        val readSystemProperty = DispatchSupplier<java.lang.reflect.Method?>(23).invoke()
        // Empty normalized names become "unknown", which the fallback below tests for.
        val normalizedManufacturer = DeviceNames.normalizeModelName(manufacturer).ifEmpty { "unknown" }
        val normalizedHardwareModel = DeviceNames.normalizeModelName(model).ifEmpty { "unknown" }
        // The first market-name property that yields a non-blank value is used. The fallback runs
        // only when none does.
        val marketModel = (DeviceNames.marketNameProperties as List<String>)
            .asSequence()
            .mapNotNull { key ->
                runCatching { readSystemProperty?.invoke(null, key) as String? }.getOrNull()
                    ?.let { DeviceNames.normalizeModelName(it) }
                    ?.ifEmpty { null }
            }
            .firstOrNull()
            ?: when {
                // If the manufacturer is unknown, the hardware model alone is used, and the
                // reverse on the next line.
                normalizedManufacturer == "unknown" -> normalizedHardwareModel
                normalizedHardwareModel == "unknown" -> normalizedManufacturer
                normalizedHardwareModel.L(normalizedManufacturer) -> normalizedHardwareModel
                else -> com.google.android.gms.internal.mlkit_vision_face_bundled.a_2.i(normalizedManufacturer, " ", normalizedHardwareModel)
            }
        DeviceIdentity(normalizedManufacturer, normalizedHardwareModel, marketModel)
    }
            25 -> Unit
            26 -> Unit
            27 -> Unit
            28 -> Unit
            else -> {
        // The flag is read only so that the object is touched; the branch returns Unit.
        CameraCaptureActivity.captureFlag
        Unit
    }
        }
}
