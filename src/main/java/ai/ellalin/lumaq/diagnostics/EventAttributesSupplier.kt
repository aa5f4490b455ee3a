/*
 * Wraps one value in a single-entry attribute map whose key is chosen by kind, built only when get
 * is called.
 */
package ai.ellalin.lumaq.diagnostics

import java.util.function.Supplier

/** Builds the one-attribute map that [kind] names for [value]. */
class EventAttributesSupplier(
    private val value: Any?,
    private val kind: Int,
) : Supplier<Any?> {
    override fun get(): Any? =
        when (kind) {
            0 -> mapOf("exit_kind" to value)
            1 -> mapOf("reason_code" to value)
            2 -> mapOf("creative_id" to value)
            3 -> mapOf("experiment" to value)
            4 -> mapOf("delegate" to value)
            7 -> mapOf("face_result" to value)
            else -> mapOf("result" to value)
        }
}
