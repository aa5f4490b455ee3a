/*
 * Dismisses text input: it clears the pending scroll request and the input-active flag, launches a
 * scroll to any pending position, then clears focus and hides the keyboard. The pending position
 * is cleared before the launch, so a second call does nothing extra.
 */
package app.relight.debug

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import app.photo.GestureEffectLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ClearFocusAction(
    val focusManager: FocusManager,
    val keyboardController: SoftwareKeyboardController?,
    val coroutineScope: CoroutineScope,
    val pendingScrollPosition: MutableState<Int?>,
    val inputActive: MutableState<Boolean>,
    val scrollState: ScrollState,
) : () -> Unit {

    override fun invoke() {
        val position = pendingScrollPosition.value
        pendingScrollPosition.value = null
        inputActive.value = false
        if (position != null) {
            coroutineScope.launch(block = GestureEffectLambda(scrollState, position, null, 4))
        }
        focusManager.clearFocus()
        keyboardController?.hide()
    }
}
