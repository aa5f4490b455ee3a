package app.album2

import androidx.compose.runtime.Composer
import kotlin.Unit

class PreviewContentLambda(
    val viewModel: PreviewState,
    val kind: Int
) : Function2<Any?, Any?, Any> {

    override fun invoke(p1: Any?, p2: Any?): Any {
        when (kind) {
            0 -> {
                val composer = p1 as Composer
                val number = p2 as Int
                // The low two bits of the changed mask equal 2 when the inputs are unchanged,
                // which lets the composer skip this group.
                if (composer.shouldExecute((number and 3) != 2, number and 1)) {
                    AlbumImportPhotoPreviewScreen(viewModel, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                val asset = p1 as PhotoAsset
                val intValue = p2 as Int
                // The selected asset is published before onStablePage reports the settled page and
                // its index.
                viewModel.selectedAsset.value = asset
                viewModel.onStablePage(asset, intValue)
                return Unit
            }
        }
    }
}
