/*
 * Compose helpers for dialog-styled screens: a placeholder view for a panel background, an effect
 * that sizes the hosting dialog window, and an activity extension that installs Compose content
 * wrapped by ImageUtils.wrapInBlurTarget.
 */
package app.ui.common

import ai.ellalin.lumaq.R
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.DialogWindowProvider
import app.imaging.ImageUtils

@Composable
fun LumaQGlassDialogPanelBackground(
    modifier: Modifier
) {
    // The panel is an empty framework View sized only by the caller's modifier; nothing is drawn
    // here.
    AndroidView(
        factory = { context -> View(context) },
        modifier = modifier
    )
}

@Composable
fun LumaQGlassDialogWindowEffect() {
    val view = LocalView.current
    val dialogWidth = view.context.resources.getDimensionPixelSize(R.dimen.common_dialog_width)
    // Applies the common dialog width to the hosting dialog window.
    DisposableEffect(view, dialogWidth) {
        // A window is found only when the parent implements DialogWindowProvider; otherwise
        // nothing changes, and since onDispose does nothing the width stays after leaving
        // composition.
        val window = (view.parent as? DialogWindowProvider)?.window
        window?.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        onDispose { }
    }
}

fun ComponentActivity.installComposeContent(content: @Composable () -> Unit) {
    val view = ComposeView(this)
    view.layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    )
    // The composition is disposed when the view tree's lifecycle is destroyed.
    view.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
    setContentView(ImageUtils.wrapInBlurTarget(this, view))
    view.setContent(content)
}
