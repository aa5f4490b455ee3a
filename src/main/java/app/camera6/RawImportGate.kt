package app.camera6

import app.prefs.SharedPrefsCache

/**
 * Decides whether raw image import is enabled for a camera mode.
 */
object RawImportGate {

    // Modes whose raw import follows the global preference instead of their own setting.
    val magicCodes = setOf("cm_002", "cm_003", "cm_004")

    fun isRawImportEnabled(definition: CameraModeDefinition): Boolean {
        val globallyEnabled = SharedPrefsCache.getBoolean(
            "ai.lm.cam_view",
            "magic.camera.rawModeImageImport.enabled",
            false,
        )
        // Listed modes ignore preCapture.albumImportEnabled and use the global flag, which reads false when
        // it is unset.
        return if (definition.id in magicCodes) globallyEnabled else definition.preCapture.albumImportEnabled
    }
}
