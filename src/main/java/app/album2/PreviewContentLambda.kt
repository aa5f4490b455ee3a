/*
 * Serves as one two-argument function for two Compose roles. Kind 0 renders
 * AlbumImportPhotoPreviewScreen for the held view model, with p1 as the Composer and p2 as the
 * changed flags. Any other kind handles a page becoming current. It takes a PhotoAsset and an Int,
 * records the asset as selected, and then calls onStablePage.
 */
package app.album2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import kotlin.Unit

class PreviewContentLambda(
    val viewModel: PreviewState,
    val kind: Int
) : Function2<Any?, Any?, Any> {
    /**
     * The lambda captures the view model once, so every render of kind 0 uses the same state.
     */
    private val screen: @Composable () -> Unit = { AlbumImportPhotoPreviewScreen(viewModel) }

    override fun invoke(p1: Any?, p2: Any?): Any {
        when (kind) {
            0 -> {
                // Runs the screen through its composable lambda, which skips it when nothing
                // changed.
                @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
                val render = screen as (Composer, Int) -> Unit
                render(p1 as Composer, p2 as Int)
                return Unit
            }
            else -> {
                val asset = p1 as PhotoAsset
                val intValue = p2 as Int
                // The selected asset is updated before onStablePage is called, and both get the
                // same asset.
                viewModel.selectedAsset.value = asset
                viewModel.onStablePage(asset, intValue)
                return Unit
            }
        }
    }
}
