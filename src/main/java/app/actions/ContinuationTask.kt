package app.actions

import android.app.Activity
import pelnerex.gallery.GalleryViewModel

/** The gallery screen's callbacks: 18 closes the page, 19 reloads the catalog, 20 clears the prepare failure. */
class ContinuationTask(val target: Any, val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            18 -> (target as Activity).finish()
            19 -> (target as GalleryViewModel).startLoading()
            else -> {
                val viewModel = target as GalleryViewModel
                viewModel.state.value = viewModel.state.value.copy(prepareFailed = false)
            }
        }
    }
}
