/*
 * Renders one lazy-list row: it looks up the entry at the index, remembers a StateSetterCallback
 * for it, and passes it all to entryCell.
 */
package app.relight.debug

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.relight.RelightDebugLocalEntry

class LazyItemContent(
    val items: List<RelightDebugLocalEntry>,
    val onItemAction: (RelightDebugLocalEntry) -> Unit,
    val selectedState: MutableState<RelightDebugLocalEntry?>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The callback is keyed on the item, so it is rebuilt only when a different entry lands at
        // this index.
        val itemAction = remember(item) {
            StateSetterCallback(item, selectedState)
        }
        entryCell(item, onItemAction, itemAction)
    }
}
