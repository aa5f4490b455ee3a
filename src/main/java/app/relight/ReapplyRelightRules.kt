/*
 * Builds the A/B test event contract for reapplying an effect after relighting, filed under
 * "camera.creative.output". The contract's "effect" attribute is built from ALLOWED_EFFECTS, and
 * two error codes are registered on it.
 */
package app.relight

import app.analytics.EventContractBuilder
import diagnostics.AbTestEvent
import diagnostics.TraceAttributes

object ReapplyRelightRules {
    /**
     * A linked set keeps insertion order, so these values reach TraceAttributes.of in the order
     * written.
     */
    val ALLOWED_EFFECTS = linkedSetOf("retro_sparkle", "star_collage", "unknown")

    val REAPPLY_RULE: AbTestEvent =
        AbTestEvent(
            EventContractBuilder(
                "camera.creative.output",
                "reapply_after_relight",
            ).also { definition ->
                definition.putAttribute(
                    "effect",
                    TraceAttributes.of(ALLOWED_EFFECTS),
                )
                definition.addErrorCode("metadata_invalid")
                definition.addErrorCode("render_failed")
            },
        )
}
