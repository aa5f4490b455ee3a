package app.camera.creative

import java.util.function.Supplier

/** Supplies an event's attributes: a map of them (kind 0) or the single value (kind 1). */
class ReportAction(
    val value: Any?,
    val kind: Int,
) : Supplier<Any?> {
    override fun get(): Any? = value
}

typealias LongValueSupplier = ReportAction
