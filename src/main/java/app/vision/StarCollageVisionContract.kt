/*
 * Declares the trace event contracts for preparing and running star collage vision, and records
 * the prepare event once a span ends. Each contract is built once, on first access to the object.
 * A RuntimePair-independent builder is filled with typed attribute constraints and allowed error
 * codes, then wrapped in an AbTestEvent. finishSpan ends the given span before recording the
 * prepare event with a supplier built from the delegate label.
 */
package app.vision

import ai.ellalin.lumaq.diagnostics.EventAttributesSupplier
import app.analytics.RelightMaterialQnnRunner
import diagnostics.AbTestEvent
import diagnostics.TraceAttributes
import diagnostics.TraceSpan
import diagnostics.Tracer

internal object StarCollageVisionContract {
    /**
     * Its four error codes match the ErrorCode2 failures the loader throws (resource unavailable,
     * integrity failure, initialization failed), plus invalid configuration.
     */
    val PREPARE_CONTRACT =
        run {
            val builder = RelightMaterialQnnRunner("camera.star_collage_vision", "prepare")
            builder.put(
                key = "max_hands",
                attribute = TraceAttributes.longRange(1L, 4L),
            )
            builder.put(
                key = "max_faces",
                attribute = TraceAttributes.longRange(1L, 2L),
            )
            builder.put(key = "detects_faces", attribute = TraceAttributes.booleanFlag())
            builder.put(
                key = "runtime_mode",
                attribute = TraceAttributes.oneOf(setOf("hand_face", "face_only")),
            )
            builder.put(key = "delegate", attribute = TraceAttributes.oneOf(setOf("gpu", "cpu")))
            builder.errorCode("invalid_configuration")
            builder.errorCode("task_resource_unavailable")
            builder.errorCode("task_integrity_failure")
            builder.errorCode("task_initialization_failed")
            AbTestEvent(
                builder,
            )
        }

    /**
     * Generation values are limited to the range 1 through 1000000000.
     */
    val LIFECYCLE_CONTRACT =
        run {
            val builder = RelightMaterialQnnRunner("camera.star_collage_vision", "lifecycle")
            builder.put(
                key = "generation",
                attribute = TraceAttributes.longRange(1L, 1000000000L),
            )
            builder.errorCode("invalid_generation")
            builder.errorCode("invalid_state")
            builder.errorCode("not_prepared")
            builder.errorCode("released")
            builder.errorCode("generation_reset_required")
            builder.errorCode("stale_generation")
            AbTestEvent(
                builder,
            )
        }

    /**
     * Expects the delegate label loadTrackers reports, "gpu" or "cpu". The span is ended before
     * the event is recorded.
     */
    fun finishSpan(
        span: TraceSpan,
        delegate: String,
    ) {
        val event = PREPARE_CONTRACT
        span.end()
        val supplier = EventAttributesSupplier(delegate, 4)
        Tracer.record(event, supplier)
    }
}
