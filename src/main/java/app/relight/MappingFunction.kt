/*
 * Packs many small one-argument lambdas into one Function1, whose integer kind picks the body on
 * each call. invoke casts its untyped argument to the type that branch expects and returns a path,
 * flag, string, view, nullable value or Unit. The kinds are unrelated: file mapping, hex and
 * query-string formatting, native library naming, progress logging, landmark checks, experiment
 * tagging, date-character tests and coroutine context lookups. The instance holds only kind, so it
 * can serve any number of calls.
 */
package app.relight

import android.app.Dialog
import android.content.Context
import android.widget.ImageView
import app.devicemodel.RelightSyncHelper
import app.encoding.urlEncode
import app.experiment.ExperimentConfigs
import app.gesture.model.HandObservation
import app.imaging.ImageUtils
import app.util.Logger
import java.io.File
import java.util.Locale
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder

/**
 * The same kind always runs the same branch, and an argument of the wrong type throws at that
 * branch's cast.
 */
class MappingFunction(val kind: Int) : Function1<Any?, Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p0: Any?): Any? {
        return when (kind) {
            // Kinds 0 and 3 give the same result, as do kinds 1 and 6.
            0 -> (p0 as File).absolutePath
            1 -> (p0 as File).isDirectory
            2 -> RelightPhotoFiles.canonicalOrNull(p0 as File)
            3 -> (p0 as File).absolutePath
            // The Formatter treats a negative Byte as unsigned, so 10 gives "0a" and -1 gives
            // "ff".
            4 -> java.lang.String.format("%02x", *arrayOf<Any>(p0 as Byte))
            5 -> {
                val entry = p0 as Map.Entry<String, String>
                "${entry.key.urlEncode()}=${entry.value.urlEncode()}"
            }
            6 -> (p0 as File).isDirectory
            // For "foo" this gives "libfoo.so".
            7 -> "lib${p0 as String}.so"
            8 -> {
                // Kinds 8 to 11 and 18 only check the argument's type and return Unit.
                p0 as Float
                Unit
            }
            9 -> {
                p0 as Float
                Unit
            }
            10 -> {
                p0 as String
                Unit
            }
            11 -> {
                p0 as Boolean
                Unit
            }
            12 -> {
                (p0 as DownloadProgress).let { progress ->
                    Logger.info("LumaQDebugService", "polaroid_relight_material_infer model progress=${progress.percent}")
                }
                Unit
            }
            13 -> (p0 as RelightProgressStep).let { timing ->
                timing.stage.name.lowercase(Locale.US) + "=" + timing.estimateMs + "ms"
            }
            // True only for lists of exactly 5 or 21 elements.
            14 -> (p0 as List<*>).size == 5 || p0.size == 21
            15 -> (p0 as HandObservation).let { observation ->
                observation.landmarks.isEmpty() || observation.landmarks.all { landmark ->
                    landmark.x.isFinite() && landmark.y.isFinite() && landmark.z.isFinite()
                }
            }
            16 -> {
                val experimentId = p0 as String
                // The immersive onboarding variant only applies to vivo devices
                val isVivo = "vivo".equals(RelightSyncHelper.deviceBrandAndModel().first, ignoreCase = true)
                // Returns the tag only when both conditions hold, and null otherwise.
                if (isVivo && experimentId == ExperimentConfigs.onboardingExperiment.id) {
                    "onboarding_top_pop"
                } else {
                    null
                }
            }
            17 -> ImageUtils.createBlurBackground(p0 as Context)
            18 -> {
                p0 as Dialog
                Unit
            }
            19 -> ImageView(p0 as Context).apply {
                // Each call creates a new ImageView.
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            // Character tests of ISO-8601 instant parsing.
            20 -> (p0 as Char) == '-'
            21 -> (p0 as Char) == ':'
            22 -> (p0 as Char).let { it == 'T' || it == 't' }
            23 -> (p0 as Char) == '-'
            24 -> (p0 as Char) in '0'..'9'
            25 -> (p0 as Char) == ':'
            // Polymorphic context keys: the element itself when it has the key's type.
            26 -> p0 as CoroutineContext.Element as? CoroutineDispatcher
            27 -> p0 as CoroutineContext.Element as? ExecutorCoroutineDispatcher
            // True while the probed coroutine's job has not completed.
            28 -> (p0 as Continuation<*>).context[Job]?.isCompleted != true
            // Empty descriptor builder block.
            else -> {
                // Reached for every kind above 28 or below 0.
                p0 as ClassSerialDescriptorBuilder
                Unit
            }
        }
    }
}
