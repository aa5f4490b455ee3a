/*
 * A function object that ignores its argument and returns null for every kind, including both
 * shared instances.
 */
package app.relight.debug

class NullLambda(
    private val kind: Int
) : (Any?) -> Any? {

    companion object {
        val NULL_FIRST = NullLambda(0)

        val NULL_SECOND = NullLambda(1)
    }

    override fun invoke(p1: Any?): Any? {
        return when (kind) {
            0 -> null
            1 -> null
            else -> null
        }

    }
}
