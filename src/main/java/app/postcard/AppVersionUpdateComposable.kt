/*
 * Holds the update prompt's texts, flags and two callbacks, and its invoke, called inside a
 * BoxWithConstraintsScope, draws them through UpdateGroup.
 */
package app.postcard

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable

class AppVersionUpdateComposable(
    val message: String,
    val detail: String,
    val confirmLabel: String,
    val requireUpdate: Boolean,
    val showDismiss: Boolean,
    val onLater: () -> Unit,
    val onUpdate: () -> Unit
) {
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // The fields are passed under other names: message becomes title, detail becomes subtitle
        // and confirmLabel becomes body.
        UpdateGroup(
            title = message,
            subtitle = detail,
            body = confirmLabel,
            isRequired = requireUpdate,
            isDismissible = showDismiss,
            onLater = onLater,
            onUpdate = onUpdate
        )
    }
}
