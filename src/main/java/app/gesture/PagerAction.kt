/*
 * Packs three unrelated callbacks into one function object, chosen by which secondary constructor
 * built it. Each constructor stores its arguments in the shared target, key and flag fields under
 * a mode number, and invoke casts them back by that mode. Mode 0 syncs a PhotoPagerView with a
 * record list, a selection and the comparison flag. Mode 1 forwards a settled page id. Mode 2
 * schedules the activity's close runnable after a save.
 */
package app.gesture

import ai.ellalin.lumaq.PolaroidRelightActivity
import android.widget.FrameLayout
import androidx.recyclerview.widget.DiffUtil
import app.imaging.RelightSupport
import app.filter.ImageKind
import app.filter.PolaroidRecord
import app.filter.PhotoFiles
import app.relight.CloseAction
import app.relight.ServiceHolder
import app.util.Logger

class PagerAction private constructor(
    private val mode: Int,
    private val target: Any?,
    private val key: Any?,
    private val flag: Boolean
) : (Any?) -> Unit {

    /**
     * Mode 0 stores the records in target, the selected id in key and the comparison state in
     * flag. invoke then expects the FrameLayout host as its value.
     */
    constructor(selectedId: String?, records: List<PolaroidRecord>, comparing: Boolean) :
        this(0, records, selectedId, comparing)

    /**
     * Mode 1 ignores the value passed to invoke.
     */
    constructor(accepted: Boolean, sourceId: String?, onPageSettled: (String) -> Unit) :
        this(1, onPageSettled, sourceId, accepted)

    /**
     * Mode 2 expects invoke's value to be a Boolean that tells whether the save result was
     * dispatched.
     */
    constructor(saved: Boolean, request: ServiceHolder, activity: PolaroidRelightActivity) :
        this(2, request, activity, saved)

    override fun invoke(value: Any?) {
        when (mode) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val records = target as List<PolaroidRecord>
                val selectedId = key as String?
                val comparing = flag
                // The first child of the host must be a PhotoPagerView; otherwise nothing happens.
                val host = value as FrameLayout
                val pagerHost = host.getChildAt(0) as? PhotoPagerView ?: return
                val pager = pagerHost.pager
                val nextKeys = records.map(RelightSupport::contentKey)
                // Records are compared by content key. A new list with the same keys in the same
                // order skips the rebuild even when the objects differ.
                val sameRecords = pagerHost.recordKeys == nextKeys
                val sameSelection = pagerHost.selectedId == selectedId
                val comparingChanged = pagerHost.comparing != comparing
                // The records are stored on every call, so later lookups use the newest objects.
                pagerHost.records = records
                if (!sameRecords) {
                    pagerHost.recordKeys = nextKeys
                    pagerHost.selectedId = selectedId
                    // A new list resets comparison to off. A requested comparing=true then shows
                    // up as a change on a later call, not on this one.
                    pagerHost.comparing = false
                    // A missing or null selection falls back to the first page: indexOfFirst gives
                    // -1, which is coerced to 0. With an empty list, getOrNull leaves the current
                    // id null.
                    val index = records.indexOfFirst { it.id == selectedId }.coerceAtLeast(0)
                    pagerHost.currentId = records.getOrNull(index)?.id
                    val pageItems = records.map { record ->
                        PagerItem(record.resolveFile(), record.id, record.modifiedAtMillis)
                    }
                    val adapter = pager.adapter
                    val oldItems = adapter.items
                    adapter.items = pageItems
                    DiffUtil.calculateDiff(PagerDiffCallback(oldItems, pageItems)).dispatchUpdatesTo(adapter)
                    pager.scrollToIndex(index)
                } else if (!sameSelection || comparingChanged) {
                    pagerHost.selectedId = selectedId
                    pagerHost.comparing = comparing
                    val index = records.indexOfFirst { it.id == selectedId }
                    if (index >= 0) {
                        val record = records[index]
                        if (!sameSelection) {
                            pagerHost.currentId = selectedId
                            // The smooth scroll is skipped when the adapter's item list is shorter
                            // than the records.
                            if (index in pager.adapter.items.indices) {
                                pager.recyclerView.smoothScrollToPosition(index)
                            }
                        }
                        if (comparingChanged) {
                            // Comparison mode shows the file from openSourceForComparison, or the
                            // record's own file when that returns null. The page kind switches
                            // along with the file.
                            val selection = if (comparing) {
                                PhotoFiles().openSourceForComparison(record) ?: record.resolveFile()
                            } else {
                                record.resolveFile()
                            }
                            pager.updateItem(
                                index,
                                selection,
                                if (comparing) ImageKind.COMPARISON else ImageKind.DISPLAY
                            )
                        }
                    }
                }
            }
            1 -> {
                @Suppress("UNCHECKED_CAST")
                val onPageSettled = target as (String) -> Unit
                val sourceId = key as String?
                if (!flag) {
                    sourceId?.let(onPageSettled)
                }
            }
            else -> {
                val action = (target as ServiceHolder).service
                val activity = key as PolaroidRelightActivity
                val closeRunnable = activity.closeRunnable
                val dispatched = value as Boolean
                // Only a save followed by CLOSE_PAGE schedules a close. On a successful dispatch,
                // any pending close is removed before re-posting, so repeated saves leave one
                // close 2000 ms out. The failed-dispatch branch logs a warning and posts the same
                // delayed close.
                if (flag && action == CloseAction.CLOSE_PAGE && dispatched) {
                    activity.contentRoot?.removeCallbacks(closeRunnable)
                    activity.contentRoot?.postDelayed(closeRunnable, 2000L)
                } else if (flag && action == CloseAction.CLOSE_PAGE) {
                    Logger.warn("PolaroidRelight", "resolveSave dispatch failed after native save; using timeout close")
                    activity.contentRoot?.postDelayed(closeRunnable, 2000L)
                }
            }
        }
    }
}
