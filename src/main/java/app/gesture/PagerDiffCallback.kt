/*
 * Compares two pager item lists for DiffUtil: items count as the same when their recordId matches,
 * and their contents as unchanged only when all PagerItem fields are equal, so a new
 * contentVersion triggers a rebind.
 */
package app.gesture

import androidx.recyclerview.widget.DiffUtil

class PagerDiffCallback(
    private val oldItems: List<PagerItem>,
    private val newItems: List<PagerItem>,
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldItems.size
    override fun getNewListSize(): Int = newItems.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldItems[oldItemPosition].recordId == newItems[newItemPosition].recordId

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldItems[oldItemPosition] == newItems[newItemPosition]
}
