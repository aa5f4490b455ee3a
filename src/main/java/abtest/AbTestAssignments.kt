/*
 * Holds one analytics event marker for resolving A/B test assignments, built on first access to
 * the object.
 */
package abtest

import diagnostics.AbTestEvent
import diagnostics.TraceAttributes
import telemetry.EventBuilder

object AbTestAssignments {
    /** Analytics event marker (experiment identifiers and fixed failure code only). */
    val assignmentEvent: AbTestEvent =
        AbTestEvent(
            EventBuilder("platform.ab_test", "resolve_analytics_assignments").apply {
                // linkedSetOf keeps the two experiment names in insertion order.
                attr("experiment", TraceAttributes.fromSet(linkedSetOf("onboarding_flow", "filter_test")))
                failure("assignment_resolution_failed")
            },
        )
}
