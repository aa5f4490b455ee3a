/*
 * Turns a list and a one-argument action into a function that takes a numeric position, fetches
 * the item there and returns the action's result.
 */
package app.relight.debug

class ListItemInvoker(
    private val items: List<Any?>,
    private val kind: Int,
    private val action: (Any?) -> Any?
) : (Any?) -> Any? {

    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                // Any Number works: toInt truncates, so 2.9 picks items[2]. A non-Number throws
                // ClassCastException, and a position outside the list throws
                // IndexOutOfBoundsException.
                val index = (p1 as Number).toInt()
                return action.invoke(items[index])
            }

            1 -> {
                val index = (p1 as Number).toInt()
                return action.invoke(items[index])
            }

            2 -> {
                val index = (p1 as Number).toInt()
                return action.invoke(items[index])
            }

            else -> {
                val index = (p1 as Number).toInt()
                return action.invoke(items[index])
            }
        }

    }
}
