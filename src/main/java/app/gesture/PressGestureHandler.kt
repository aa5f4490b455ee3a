/*
 * Handles a press for before/after comparison. When enabled, it reports the press with the source
 * id if there is one, waits for release or cancel, then reports the end even if no id was sent.
 * When disabled, it only waits.
 */
package app.gesture

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

class PressGestureHandler(
    private val enabled: Boolean,
    private val sourceId: String?,
    private val onCompareDown: (String) -> Unit,
    private val onCompareUp: () -> Unit
) : suspend (PressGestureScope, Offset) -> Unit {
    override suspend fun invoke(scope: PressGestureScope, gestureOffset: Offset) {
        if (!enabled) {
            scope.tryAwaitRelease()
            return
        }
        val sourceId = this.sourceId
        if (sourceId != null) {
            onCompareDown(sourceId)
        }
        scope.tryAwaitRelease()
        onCompareUp()
    }
}
