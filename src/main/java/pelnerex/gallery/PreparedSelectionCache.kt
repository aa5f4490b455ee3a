/*
 * Keeps the latest prepared selection, a concurrent map of selections, and a reference count of
 * selections currently on screen. Counts are keyed by the snapshot's identity plus its asset hash.
 * Calls to markDisplayed and unmarkDisplayed must be paired per snapshot, and a key stays pinned
 * to its selection until its count drops to zero.
 */
package pelnerex.gallery

import animal.collage.snapshot.AnimalCoPhotoSnapshot
import java.util.concurrent.ConcurrentHashMap

internal object PreparedSelectionCache {
    @Volatile
    var current: PreparedSelection? = null

    val selections = ConcurrentHashMap<String, PreparedSelection>()
    private val displayCounts = LinkedHashMap<String, Pair<PreparedSelection, Int>>()

    /**
     * Throws if any ID is blank; for example, IDs p, c, t, m give "Asset_p_c_t_m:" followed by the
     * hash.
     */
    fun key(snapshot: AnimalCoPhotoSnapshot): String =
        listOf(snapshot.playID, snapshot.categoryID, snapshot.themeID, snapshot.materialID)
            .also { parts -> require(parts.all { it.isNotBlank() }) }
            .joinToString("_", prefix = "Asset_") + ":" + snapshot.materialAsset.sha256

    // A displayed selection is only returned while it still matches the snapshot's identity and asset.
    @Synchronized
    fun findDisplayed(snapshot: AnimalCoPhotoSnapshot): PreparedSelection? = (displayCounts[key(snapshot)]?.first
        ?: current)
    ?.takeIf { selection ->
        selection.identity == PelneRexIdentity(
            snapshot.playID,
            snapshot.categoryID,
            snapshot.themeID,
            snapshot.materialID,
        ) &&
            selection.material.sha256 == snapshot.materialAsset.sha256 &&
            selection.material.pixelWidth == snapshot.materialAsset.pixelWidth &&
            selection.material.pixelHeight == snapshot.materialAsset.pixelHeight
    }

    @Synchronized
    fun markDisplayed(snapshot: AnimalCoPhotoSnapshot) {
        // The first mark can copy current into the entry, so later changes to current do not
        // affect a selection already on screen.
        val selection = requireNotNull(findDisplayed(snapshot)) { "animal_selection_not_displayed" }
        val key = key(snapshot)
        val count = displayCounts[key]?.second ?: 0
        // Repeated marks of the same snapshot stack; for example, two marks give a count of 2,
        // which needs two unmarks to clear.
        displayCounts[key] = selection to count + 1
    }

    @Synchronized
    fun unmarkDisplayed(snapshot: AnimalCoPhotoSnapshot) {
        val key = key(snapshot)
        val current = displayCounts[key] ?: return
        // At a count of 1 the entry is removed, so later lookups fall back to current again.
        if (current.second <= 1) {
            displayCounts.remove(key)
        } else {
            displayCounts[key] = current.first to current.second - 1
        }
    }
}
