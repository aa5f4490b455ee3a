/*
 * Reports onboarding failures to Tracer using two fixed schemas under the "onboarding.flow"
 * category, one for route startup and one for camera handoff. Each schema registers its error
 * codes once, when the object is first initialized. Each report method starts a trace on its
 * schema and immediately marks it failed with the given code.
 */
package app.onboarding

import app.analytics.RelightMaterialQnnRunner
import diagnostics.AbTestEvent
import diagnostics.Tracer

object OnboardingErrorReporter {
    val startupErrorSchema =
        AbTestEvent(
            RelightMaterialQnnRunner(
                "onboarding.flow",
                "route_startup",
            ).apply {
                // These four codes are the ones registered for startup; reportStartupError passes
                // its argument through without checking it against them.
                addErrorCode("assignment_resolution_failed")
                addErrorCode("invalid_persisted_state")
                addErrorCode("state_persist_failed")
                addErrorCode("destination_launch_failed")
            },
        )
    val cameraErrorSchema =
        AbTestEvent(
            RelightMaterialQnnRunner(
                "onboarding.flow",
                "handoff_to_camera",
            ).apply {
                addErrorCode("camera_launch_failed")
                addErrorCode("state_completion_failed")
            },
        )

    fun reportStartupError(errorCode: String) {
        Tracer.trace(startupErrorSchema, EventAttributeSupplier(0)).fail(errorCode)
    }

    fun reportCameraError(errorCode: String) {
        Tracer.trace(cameraErrorSchema, EventAttributeSupplier(1)).fail(errorCode)
    }
}
