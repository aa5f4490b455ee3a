package ai.ellalin.lumaq.diagnostics

import app.camera.creative.CreativeCameraController
import app.camera2.CameraCreativeEffect
import app.camera2.CameraCreativeEffectV3
import app.camera2.CameraCreativeHandshakeRequest
import app.camera2.CameraCreativeHandshakeResponse
import app.camera2.CameraCreativeHostApi
import app.camera2.CameraCreativeIntent
import app.camera2.HostOperationResult

/**
 * Kind 5: the creative camera's V2 host API (CreativeCameraController.stateRefresher) over the
 * controller in [target]. The V2 state is the controller's snapshot(); V2 has no animal mode.
 */
class DiagnosticsAction(
    val target: Any?,
    val kind: Int,
) : CameraCreativeHostApi {

    override fun handshake(request: CameraCreativeHandshakeRequest): CameraCreativeHandshakeResponse {
        val controller = target as CreativeCameraController
        val version = 2L
        // Enabled only when 2 lies within the requested range, as in the V3 and V4 handshakes.
        val enabled = request.minimumContractVersion <= version && request.maximumContractVersion >= version
        controller.legacyEnabled = enabled
        controller.animalSupported = false
        val capabilities = if (enabled) {
            listOf("camera.creative.selection.v2").filter(request.requestedCapabilities::contains)
        } else {
            emptyList()
        }
        return CameraCreativeHandshakeResponse(if (enabled) version else 0L, capabilities, controller.snapshot())
    }

    override fun applyIntent(intent: CameraCreativeIntent): HostOperationResult {
        val controller = target as CreativeCameraController
        require(intent.requestId.isNotBlank() && intent.requestId.length <= 64) { "Invalid creative camera request id" }
        val effect = when (intent.effect) {
            CameraCreativeEffect.NONE -> CameraCreativeEffectV3.NONE
            CameraCreativeEffect.RETRO_SPARKLE -> CameraCreativeEffectV3.RETRO_SPARKLE
            CameraCreativeEffect.STAR_COLLAGE -> CameraCreativeEffectV3.STAR_COLLAGE
        }
        controller.onIntentApplied.accept(effect)
        controller.applyEffect(effect)
        return HostOperationResult(true, "ok", intent.requestId)
    }
}
