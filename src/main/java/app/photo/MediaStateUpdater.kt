/*
 * Acts as a `(Any) -> Unit` callback that writes each incoming value into one shared MutableState,
 * with `type` deciding how. Plain set, merging into or removing from a Uri list, length-limited
 * text, and focus or size checks only touch the state. The boolean switches also write the value
 * to SharedPrefsCache so it is persisted. The state's current value must already have the shape
 * the branch casts it to; for example, the list branches need a List<Uri>, or the cast fails.
 */
package app.photo

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.input.TextFieldValue
import app.prefs.SharedPrefsCache
import app.util.Logger

class MediaStateUpdater(
    private val state: MutableState<Any>,
    private val type: Int,
) : (Any) -> Unit {
    override fun invoke(value: Any) { when (type) {
        0 -> state.value = value
        1 -> {
            @Suppress("UNCHECKED_CAST")
            val uris = value as List<Uri>
            // The number of free places under the cap of 9 decides how many new picks are taken.
            // For example, 7 held and 5 picked takes 2, giving 9.
            val remainingSlots = 9 - (state.value as List<Uri>).size
            // Duplicates are removed by string form after merging, so a duplicate pick uses up a
            // slot and the list can end under 9. For example, 7 held plus 2 taken, one already
            // present, gives 8.
            @Suppress("UNCHECKED_CAST")
            state.value = ((state.value as List<Uri>) + uris.take(remainingSlots))
                .distinctBy { it.toString() }
                .take(9)
        }
        // Text longer than 140 chars is ignored and the previous value stays, so typing stops
        // growing the field. Branch 4 does the same with a limit of 255.
        2 -> { val v = value as TextFieldValue; if (v.text.length <= 140) state.value = v }
        // Removes every entry equal to u; a Uri that is not in the list leaves its contents
        // unchanged.
        3 -> { val u = value as Uri; @Suppress("UNCHECKED_CAST") state.value = (state.value as List<Uri>).filterNot { it == u } }
        4 -> { val v = value as TextFieldValue; if (v.text.length <= 255) state.value = v }
        5 -> { val enabled = value as Boolean; state.value = enabled; SharedPrefsCache.putBoolean("ai.lm.cam_view", "magic.relight.show3DButton.enabled", enabled) }
        6 -> { val enabled = value as Boolean; state.value = enabled; SharedPrefsCache.putBoolean("ai.lm.cam_view", "magic.relight.skipFaceDetection.enabled", enabled) }
        // This switch is stored as an Int 1 or 0 rather than a Boolean, and putInt takes the value
        // first.
        7 -> { val enabled = value as Boolean; state.value = enabled; SharedPrefsCache.putInt(if (enabled) 1 else 0, "relight", "relight_on_all_phones") }
        8 -> { val enabled = value as Boolean; state.value = enabled; SharedPrefsCache.putBoolean("relight", "imported_image_relight_enabled", enabled) }
        9 -> { val enabled = value as Boolean; state.value = enabled; SharedPrefsCache.putBoolean("relight.mobile_sync", "enabled", enabled) }
        10 -> { val enabled = value as Boolean; state.value = enabled; SharedPrefsCache.putBoolean("internal_apk_update", "intranet_update_check_enabled", enabled) }
        11 -> { val enabled = value as Boolean; state.value = enabled; SharedPrefsCache.putBoolean("ai.lm.cam_view", "magic.camera.processedJPEGQualification.enabled", enabled) }
        12 -> { val enabled = value as Boolean; state.value = enabled; SharedPrefsCache.putBoolean("ai.lm.cam_view", "magic.camera.rawDngSandboxRetention.enabled", enabled) }
        13 -> { val enabled = value as Boolean; state.value = enabled; SharedPrefsCache.putBoolean("ai.lm.cam_view", "magic.camera.fastCapturePerception.enabled", enabled) }
        14 -> { val enabled = value as Boolean; state.value = enabled; SharedPrefsCache.putBoolean("ai.lm.cam_view", "realtime_preview_lut_enabled", enabled) }
        15 -> { val enabled = value as Boolean; state.value = enabled; SharedPrefsCache.putBoolean("ai.lm.cam_view", "always_show_personal_info_guide_on_startup", enabled) }
        16 -> { val enabled = value as Boolean; state.value = enabled; SharedPrefsCache.putBoolean("ai.lm.cam_view", "magic.camera.rawModeImageImport.enabled", enabled) }
        // Besides persisting the switch, it sets the console and file log levels to the same
        // value, 2 when enabled and 4 when disabled.
        17 -> { val enabled = value as Boolean; state.value = enabled; SharedPrefsCache.putBoolean("ai.lm.logging", "detailed_logging_enabled", enabled); val l = if (enabled) 2 else 4; Logger.consoleLevel = l; Logger.fileLevel = l }
        18 -> { state.value = value as String }
        // A Throwable with a null message stores an empty string.
        19 -> { state.value = (value as Throwable).message.orEmpty() }
        20 -> state.value = (value as FocusState).isFocused
        else -> state.value = (value as LayoutCoordinates).size.let { it.width > 0 && it.height > 0 }
    } }
}
