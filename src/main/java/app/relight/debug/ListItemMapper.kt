/*
 * Turns a list and a mapper into a function that takes a numeric position and returns the mapped
 * item at that position.
 */
package app.relight.debug

class ListItemMapper(
    private val items: List<Any?>,
    private val kind: Int,
    private val mapper: (Any?) -> Any?
) : (Any?) -> Any? {

    override fun invoke(p1: Any?): Any? {
        // Every kind value takes the same path: the position is converted with toInt, the item is
        // looked up and the mapper's value is returned.
        return when (kind) {
            0 -> {
                val index = (p1 as Number).toInt()
                mapper(items[index])
            }

            1 -> {
                val index = (p1 as Number).toInt()
                mapper(items[index])
            }

            2 -> {
                val index = (p1 as Number).toInt()
                mapper(items[index])
            }

            else -> {
                val index = (p1 as Number).toInt()
                mapper(items[index])
            }
        }

    }
}
