package app.filter

/**
 * Wraps a comparator for Kotlin's comparison helpers; [kind] tags the call site.
 */
class ComparatorFn(
    @JvmField val comparator: Comparator<*>,
    @JvmField val kind: Int,
) : Comparator<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: Any?, b: Any?): Int = (comparator as Comparator<Any?>).compare(a, b)
}
