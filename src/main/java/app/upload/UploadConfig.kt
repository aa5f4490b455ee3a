package app.upload

import diagnostics.AbTestEvent
import diagnostics.TraceAttributes
import diagnostics.TraceSpec

object UploadConfig {
    /** An analytics event its reporter failed to take. */
    val spec = TraceSpec(
        AbTestEvent("analytics.reporter", "report").apply {
            putAttribute("result", TraceAttributes.oneOf(linkedSetOf("reporter_failure")))
        },
    )
}
