/*
 * Reloads four capture flags into Compose state each time the observed lifecycle reaches
 * ON_RESUME, so values changed while the screen was paused show up on return.
 */
package app.relight.debug

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.lumaq.support.LumaUtils
import app.prefs.SharedPrefsCache

class FlagsRefreshObserver(
    val cameraFlagState: MutableState<Boolean>,
    val rawModeImportState: MutableState<Boolean>,
    val rawDngRetentionState: MutableState<Boolean>,
    val fastCaptureState: MutableState<Boolean>
) : LifecycleEventObserver {
    override fun onStateChanged(
        source: LifecycleOwner,
        event: Lifecycle.Event
    ) {
        // Only ON_RESUME triggers a reload; every other event leaves the states as they were.
        if (event == Lifecycle.Event.ON_RESUME) {
            // This flag comes from LumaUtils, while the other three are read from the same
            // preferences store and default to false when unset.
            cameraFlagState.value = LumaUtils.isProcessedJpegQualificationEnabled()
            rawModeImportState.value = SharedPrefsCache.getBoolean(
                "ai.lm.cam_view",
                "magic.camera.rawModeImageImport.enabled",
                false
            )
            rawDngRetentionState.value = SharedPrefsCache.getBoolean(
                "ai.lm.cam_view",
                "magic.camera.rawDngSandboxRetention.enabled",
                false
            )
            fastCaptureState.value = SharedPrefsCache.getBoolean(
                "ai.lm.cam_view",
                "magic.camera.fastCapturePerception.enabled",
                false
            )
        }
    }
}
