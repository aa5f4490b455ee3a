package androidx.compose.foundation.text.selection

/**
 * A comparator that hands each pair to a two-argument function (kind 3) and reads its answer as
 * the order.
 */
class b_2(
    @JvmField val target: Any?,
    @JvmField val kind: Int,
) : Comparator<Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun compare(a: Any?, b: Any?): Int = when (kind) {
        3 -> ((target as (Any?, Any?) -> Any?).invoke(a, b) as Number).toInt()
        else -> throw IllegalArgumentException("b_2: unknown kind $kind")
    }
}
