/*
 * Routes one of three pager events to its ThumbnailBar by index: a settled page id, forwarded only
 * while no selection is active; a chosen thumbnail id; or the selection-active flag.
 */
package app.gesture

class PagerCallback(private val owner: ThumbnailBar, private val index: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (index) {
            0 -> {
                val arg = value as String
                if (!owner.hasSelection) owner.onPageSettled.invoke(arg);
            }
            1 -> {
                val arg = value as String
                owner.onThumbnailSelected.invoke(arg)
            }
            else -> {
                val arg = value as Boolean
                owner.hasSelection = arg
            }
        }
    }
}
