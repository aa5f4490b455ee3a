/*
 * Compares two PolaroidRecord lists for DiffUtil: rows match by id, and a matched row counts as
 * changed only when its RelightSupport.contentKey differs, so changes the key ignores cause no
 * rebind.
 */
package app.album

import androidx.recyclerview.widget.DiffUtil
import app.filter.PolaroidRecord
import app.imaging.RelightSupport

class PhotoDiffCallback(
    val oldList: List<PolaroidRecord>,
    val newList: List<PolaroidRecord>
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].id == newList[newItemPosition].id
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return RelightSupport.contentKey(oldList[oldItemPosition]) == RelightSupport.contentKey(newList[newItemPosition])
    }
}
