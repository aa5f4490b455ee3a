/*
 * Holds the trace specification for Flutter runtime report events: event name and source code are
 * capped at 64 characters, severity must be one of five levels, and has_source_trace must be
 * present.
 */
package app.camera.creative

import diagnostics.AbTestEvent
import diagnostics.TraceAttributes
import diagnostics.TraceSpec

object FlutterReportSpecs {
    val namePattern = Regex("")
    val tagPattern = Regex("")
    val severityLevels = linkedSetOf("debug", "info", "warning", "error", "fatal")

    val reportEventSpec = TraceSpec(
        AbTestEvent("flutter.runtime", "report_event").apply {
            putAttribute("event_name", TraceAttributes.maxLength(64))
            putAttribute("severity", TraceAttributes.oneOf(severityLevels))
            putAttribute("source_code", TraceAttributes.maxLength(64))
            putAttribute("has_source_trace", TraceAttributes.required())
        },
    )
}
