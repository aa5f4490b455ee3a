package ai.ellalin.lumaq.diagnostics

import java.util.function.Supplier

/** The PelneRex prepare span's attributes: the material's [source]. */
class PelneRexLumaQAttributes(
    private val source: String,
    private val kind: Int,
) : Supplier<Any?> {
    override fun get(): Any? = mapOf("source" to source)
}
