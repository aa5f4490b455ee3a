/*
 * Supplies one-argument functions whose invoke returns null for every argument and kind; the two
 * shared instances differ only in kind.
 */
package app.postcard

import kotlin.jvm.internal.Lambda

class NullFunction(arity: Int, val kind: Int) : Lambda<Any?>(arity), Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> null
        else -> null
    }

    companion object {
        val nullReturning = NullFunction(1, 0)
        val nullReturningAlt = NullFunction(1, 1)
    }
}
