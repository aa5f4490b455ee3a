/*
 * Acts as a function object that, whenever invoked, stores the item it was built with into the
 * given state and ignores the entry passed in.
 */
package app.relight.debug

import androidx.compose.runtime.MutableState
import app.relight.RelightDebugLocalEntry

class StateSetterCallback(
    private val item: RelightDebugLocalEntry,
    private val setSelectedByLocalEntry: MutableState<RelightDebugLocalEntry?>,
) : (RelightDebugLocalEntry) -> Unit {
    override fun invoke(entry: RelightDebugLocalEntry) {

        setSelectedByLocalEntry.value=item

    }

}
