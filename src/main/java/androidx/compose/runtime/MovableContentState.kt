package androidx.compose.runtime

import androidx.collection.MutableObjectList
import androidx.collection.ObjectList
import androidx.collection.ScatterMap
import androidx.collection.emptyScatterMap
import androidx.collection.mutableScatterMapOf
import androidx.compose.runtime.collection.sortedBy

// Holds the slot table of a piece of movable content.
@InternalComposeApi
class MovableContentState(
    internal val slotTable: SlotTable
) {
    /**
     * Ends every open group whose span ends at or before location, stopping at the root.
     * Afterwards the group still open, if any, contains location.
     */
    private fun SlotWriter.closeToGroupContaining(location: Int) {
        while (parent >= 0 && currentGroupEnd <= location) {
            skipToGroupEnd()
            endGroup()
        }
    }

    /**
     * Walks forward from the current position to the group at location. It starts each group that
     * encloses location, skips each sibling that ends before it, and finally starts that group
     * itself.
     */
    private fun SlotWriter.openParent(location: Int) {
        closeToGroupContaining(location)
        while (currentGroup != location && !isGroupEnd) {
            if (location < nextGroup) {
                startGroup()
            } else {
                skipGroup()
            }
        }
        // Reaching a group end without landing on location means the anchor is not where the group
        // tree puts it.
        if (currentGroup != location) composeImmediateRuntimeError("Unexpected slot table structure")
        startGroup()
    }

    /**
     * Extracts the states of the [references] whose anchors are owned by [slotTable], visiting
     * them in slot table order.
     */
    internal fun extractNestedStates(
        applier: Applier<*>,
        references: ObjectList<MovableContentStateReference>
    ): ScatterMap<MovableContentStateReference, MovableContentState> {
        // Only references anchored in this slot table can be extracted from it.
        val ownedReferences = if (references.any { !slotTable.ownsAnchor(it.anchor) }) {
            val filtered = MutableObjectList<MovableContentStateReference>()
            references.forEach { reference ->
                if (slotTable.ownsAnchor(reference.anchor)) filtered.add(reference)
            }
            filtered
        } else {
            references
        }
        // Sorted by index so the one writer only moves forward. Each reference is reached by
        // closing and opening groups, never by seeking back.
        val toProcess = ownedReferences.sortedBy { slotTable.anchorIndex(it.anchor) }

        // No writer is opened when nothing is left to extract.
        if (toProcess.isEmpty()) return emptyScatterMap()

        val statesMap = mutableScatterMapOf<MovableContentStateReference, MovableContentState>()
        val writer = slotTable.openWriter()
        try {
            toProcess.forEach { reference ->
                val anchor = reference.anchor
                // The index is read through the writer because earlier extractions in this loop
                // change the writer's layout.
                val location = writer.anchorIndex(anchor)
                val parent = writer.parent(location)

                // Close the groups that do not contain the parent, then open the parent
                writer.closeToGroupContaining(parent)
                writer.openParent(parent)

                // Advance to the movable content group
                writer.advanceBy(location - writer.currentGroup)

                val extractedState = extractMovableContentAtCurrent(
                    reference.composition,
                    reference,
                    writer,
                    applier
                )
                statesMap[reference] = extractedState
            }
            // Close all groups that are still open
            writer.closeToGroupContaining(Int.MAX_VALUE)
        } catch (e: Throwable) {
            // The writer is closed on both paths: with false before rethrowing a failure, with
            // true after success.
            writer.close(false)
            throw e
        }
        writer.close(true)
        return statesMap
    }
}
