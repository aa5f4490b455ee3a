/*
 * Builds GalleryViewModel from the shared loader, the preparer's loadMaterial as its prepare
 * function, and the starting category id that GalleryResultContract put in the launching intent.
 */
package pelnerex.gallery

import ai.ellalin.lumaq.pelnerex.PelneRexGalleryActivity
import analytics.sls.ContractLoader
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class GalleryViewModelFactory(
        private val catalogRepository: ContractLoader,
        private val materialPreparer: MaterialLoader,
        private val activity: PelneRexGalleryActivity
) : ViewModelProvider.Factory {
    /**
     * The cast is unchecked: a GalleryViewModel is returned whatever modelClass asks for.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return GalleryViewModel(
                catalogRepository,
                materialPreparer::loadMaterial,
                activity.intent.getStringExtra("animal_meme_initial_category_id")
        )
                as T
    }
}
