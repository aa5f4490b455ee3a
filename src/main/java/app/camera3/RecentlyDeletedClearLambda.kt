package app.camera3

import ai.ellalin.lumaq.PolaroidRecentlyDeletedActivity

class RecentlyDeletedClearLambda(
        val activity: PolaroidRecentlyDeletedActivity,
        val mode: Int,
) : () -> Unit {

    /**
     * Mode 0 purges every selected record; any other mode restores them.
     * Afterwards the selection mode is left and the list is reloaded.
     */
    override fun invoke() {
        when (mode) {
            0 -> {
                val activity = activity
                // The loop walks a copy taken before exitSelectionMode runs. An empty selection
                // purges nothing but still leaves selection mode and reloads.
                val itemsToDelete = activity.selectedItems.toList()
                itemsToDelete.forEach { uriString ->
                    activity.loader?.purgeRecord(uriString)
                }
                activity.exitSelectionMode()
                activity.loadItems()
            }

            else -> {
                val activity = activity
                // The restore path takes the same snapshot and follows the same order as the purge
                // path.
                val itemsToRestore = activity.selectedItems.toList()
                itemsToRestore.forEach { uriString ->
                    activity.loader?.restoreRecord(uriString)
                }
                activity.exitSelectionMode()
                activity.loadItems()
            }
        }
    }
}
