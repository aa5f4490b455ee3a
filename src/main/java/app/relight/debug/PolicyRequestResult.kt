/*
 * Holds a policy request's outcome: success flag, response text and exception.
 */
package app.relight.debug

import ai.ellalin.network.camera.CameraApiException

data class PolicyRequestResult(
    val succeeded: Boolean,
    val responseText: String,
    val failure: CameraApiException?,
)
