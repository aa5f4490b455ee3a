/*
 * Declares the tracing specs for creative capture and output work: one for freezing a snapshot and
 * one for deriving, re-applying and committing creative output. Each spec pairs a scope and event
 * name with the attribute values it accepts and the error codes it can fail with.
 */
package app.tasks

import diagnostics.AbTestEvent
import diagnostics.TraceAttributes
import telemetry.SpecBuilder

object CreativeSpecs {
    /**
     * Both specs take their effect attribute from this one ordered set, so an effect added here
     * becomes valid for capture and output events together.
     */
    val EFFECT_NAMES = linkedSetOf(
        "none", "retro_sparkle", "star_collage", "postcard", "animal_co_photo"
    )

    val FREEZE_SPEC = AbTestEvent(
        SpecBuilder("camera.creative.capture", "freeze_snapshot").apply {
            putAttribute("effect", TraceAttributes.allowedValues(EFFECT_NAMES))
            addErrorCode("freeze_timeout")
            addErrorCode("snapshot_invalid")
            addErrorCode("strategy_unavailable")
            addErrorCode("lifecycle_cancelled")
        }
    )

    /**
     * Describes one output step: which operation ran, on which effect and base image role, with a
     * strategy version limited by longRange(0, 100) and a timestamp flag.
     */
    val DERIVE_SPEC = AbTestEvent(
        SpecBuilder("camera.creative.output", "derive").apply {
            putAttribute(
                "operation", TraceAttributes.allowedValues(
                    linkedSetOf(
                        "derive_after_capture",
                        "reapply_after_relight",
                        "derive_after_timestamp_edit",
                        "commit_assets"
                    )
                )
            )
            putAttribute("effect", TraceAttributes.allowedValues(EFFECT_NAMES))
            putAttribute("base_role", TraceAttributes.allowedValues(linkedSetOf("filter_output", "relight")))
            putAttribute("strategy_version", TraceAttributes.longRange(0L, 100L))
            putAttribute("has_timestamp", TraceAttributes.booleanValue())
            addErrorCode("metadata_invalid")
            addErrorCode("renderer_unsupported")
            addErrorCode("asset_missing")
            addErrorCode("decode_failed")
            addErrorCode("render_failed")
            addErrorCode("encode_failed")
            addErrorCode("commit_failed")
            addErrorCode("rollback_failed")
        }
    )
}
