/*
 * Acts as a parameterless function whose selector picks one small action: logging analytics
 * events, turning on save-to-album, reading platform values, assigning A/B experiments, creating
 * Compose state holders, returning the account service, or restoring a stored update reminder.
 * Each invoke reruns the chosen branch, so state holders and UUIDs are new on every call. Branches
 * with only side effects return Unit, and experiment branches throw when the A/B runtime has not
 * been set up.
 */
package app.camera3

import android.animation.ValueAnimator
import android.graphics.ColorSpace
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import app.abtest.ABTestOverrides
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.experiment.BrandVariant
import app.experiment.ExperimentConfigs
import app.filter.ManualSavePromptStore
import app.lumaq.support.LumaUtils
import app.prefs.SharedPrefsCache
import app.relight.debug.AccountAuthService
import app.update.UpdateReminderRecord
import app.util.Logger
import com.google.gson.JsonParser
import java.util.UUID

class DeferredValueSupplier(
    private val selector: Int,
) : () -> Any? {
    constructor(activity: AppCompatActivity, selector: Int) : this(selector)

    override fun invoke(): Any? {
        // Selectors with no branch, such as 11, negatives and anything above 28, fall through to
        // the update reminder read at the end.
        return when (selector) {
            0 -> {
                AnalyticsTracker.trackWithProperties(
                    AnalyticsEvent.COLLAGE_QUOTE_EDIT_ENTER,
                    AnalyticsTracker.buildProperties("effect_id", "postcard")
                )
                Unit
            }
            1 -> {
                AnalyticsTracker.trackWithProperties(
                    AnalyticsEvent.COLLAGE_QUOTE_RANDOM,
                    AnalyticsTracker.buildProperties("effect_id", "postcard")
                )
                Unit
            }
            2 -> {
                AnalyticsTracker.track(AnalyticsEvent.SYSTEM_PERMISSION_CANCEL_CLICK)
                Logger.info(
                    "CameraCaptureActivity",
                    "Camera permission settings dialog dismissed."
                )
                Unit
            }
            // Returns a Boolean that is false when the system animator duration scale is zero.
            3 -> ValueAnimator.areAnimatorsEnabled()
            4 -> ColorSpace.get(ColorSpace.Named.EXTENDED_SRGB)
            5 -> Unit
            6 -> Unit
            7 -> true
            8 -> {
                AnalyticsTracker.track(AnalyticsEvent.SANDBOX_AUTO_SAVE_ALBUM_CANCLE_CLICK)
                Unit
            }
            9 -> {
                AnalyticsTracker.track(AnalyticsEvent.SANDBOX_AUTO_SAVE_ALBUM_CLICK)
                LumaUtils.setSaveToAlbumEnabled(true)
                Unit
            }
            10 -> {
                AnalyticsTracker.track(AnalyticsEvent.SANDBOX_AUTO_SAVE_ALBUM_NO_MORE_CLICK)
                // Both preference writes run under the ManualSavePromptStore monitor, so code
                // locking that object sees them together, with pending_prompt_at reset to 0.
                synchronized(ManualSavePromptStore) {
                    SharedPrefsCache.putBoolean("polaroid_manual_save_prompt", "never_remind", true)
                    SharedPrefsCache.putLong(0L, "polaroid_manual_save_prompt", "pending_prompt_at")
                }
                Unit
            }
            12 -> UUID.randomUUID().toString()
            13 -> {
                val experiment = ExperimentConfigs.futureExperiment
                // Throws IllegalStateException when the runtime is null; otherwise it returns
                // whatever assign gives for the experiment.
                val client = ABTestOverrides.runtime
                    ?: throw IllegalStateException("ABTest must be initialized by the Application.")
                client.manager.assign(experiment)
            }
            14 -> {
                val experiment = ExperimentConfigs.onboardingExperiment
                val client = ABTestOverrides.runtime
                    ?: throw IllegalStateException("ABTest must be initialized by the Application.")
                client.manager.assign(experiment)
            }
            15 -> {
                val experiment = ExperimentConfigs.filterExperiment
                val client = ABTestOverrides.runtime
                    ?: throw IllegalStateException("ABTest must be initialized by the Application.")
                client.manager.assign(experiment)
            }
            16 -> AccountAuthService.getInstance()
            17 -> AccountAuthService.getInstance()
            // Each call creates a new state holder: the boolean ones start false, 21 starts at 0
            // and 22 at 60.
            18 -> mutableStateOf(false)
            19 -> AccountAuthService.getInstance()
            20 -> mutableStateOf("")
            21 -> mutableIntStateOf(0)
            22 -> mutableIntStateOf(60)
            23 -> mutableStateOf(false)
            24 -> mutableStateOf(false)
            25 -> Unit
            26 -> Unit
            27 -> AccountAuthService.getInstance()
            28 -> {
                val experiment = ExperimentConfigs.filterExperiment
                val client = ABTestOverrides.runtime
                    ?: throw IllegalStateException("ABTest must be initialized by the Application.")
                // Unlike 15, this returns only the effective variant, and the cast throws
                // ClassCastException if it is not a BrandVariant.
                client.manager.assign(experiment).effectiveVariant as BrandVariant
            }
            else -> {
                // Restores the last shown update reminder; an empty or "null" entry means none.
                val raw = SharedPrefsCache.getString("app_update", "last_reminder", "")
                if (raw.isEmpty() || raw == "null") {
                    null
                } else {
                    // parseString throws on malformed JSON, and asJsonObject throws if the top
                    // level is not an object. Neither is caught here.
                    val json = JsonParser.parseString(raw).asJsonObject
                    val target = json.get("targetIdentifier")
                    val shownAt = json.get("shownAt")
                    // Each require throws IllegalArgumentException: targetIdentifier must be a
                    // non-blank string and shownAt a JSON number.
                    require(
                        target != null && target.isJsonPrimitive &&
                            target.asJsonPrimitive.isString && target.asString.isNotBlank()
                    )
                    require(shownAt != null && shownAt.isJsonPrimitive && shownAt.asJsonPrimitive.isNumber)
                    // longValueExact throws ArithmeticException for fractions or values beyond
                    // Long; for example, 1.5 throws, while 1.0 gives 1.
                    val shownAtMillis = shownAt.asBigDecimal.longValueExact()
                    // Negative times such as -1 fail here, so only a shownAt of 0 or more builds a
                    // record.
                    require(shownAtMillis >= 0L)
                    UpdateReminderRecord(target.asString, shownAtMillis)
                }
            }
        }
    }
}
