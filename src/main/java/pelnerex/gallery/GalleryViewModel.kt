/*
 * Holds gallery state in a StateFlow that is filled first from any catalog the loader already
 * resolves and then from a refresh launched in init. applyCatalog chooses the selected category.
 * startLoading reports failure only while no catalog is on screen. The click and exposure handlers
 * read and write this same state and the set of exposed identities.
 */
package pelnerex.gallery

import analytics.sls.ContractLoader
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GalleryViewModel(
    val catalogRepository: ContractLoader,
    val prepareMaterial: (PelneRexIdentity, PlayMaterial) -> PreparedMaterial?,
    val initialCategoryId: String?
) : ViewModel() {
    /**
     * When true, applyCatalog keeps the current selection instead of the intent's initial
     * category.
     */
    var selectedCategoryIdFromSwitch = false
    /**
     * Identities already reported as exposed, so each is logged at most once per ViewModel.
     */
    val exposedIdentities = mutableSetOf<PelneRexIdentity>()
    val state =
        MutableStateFlow(
            GalleryUiState(
                catalog = null,
                selectedCategoryId = null,
                loading = true,
                loadFailed = false,
                preparingIdentity = null,
                prepareFailed = false,
                resultToken = null
            )
        )
    val uiState = state.asStateFlow()

    init {
        // A catalog that is already available is shown at once, so the refresh below only replaces
        // it.
        catalogRepository.resolveContract()?.let(::applyCatalog)
        startLoading()
    }

    fun applyCatalog(catalog: PlayMaterialsCatalog) {
        val categories = catalog.findDefaultPlay()?.categories.orEmpty()
        val categoryId =
            if (selectedCategoryIdFromSwitch) {
                state.value.selectedCategoryId
            } else {
                initialCategoryId
            }
        state.value =
            state.value.copy(
                catalog = catalog,
                selectedCategoryId =
                    if (categoryId != null && categories.any { it.id == categoryId }) {
                        categoryId
                    } else {
                        categories.firstOrNull()?.id
                    },
                loading = false,
                loadFailed = false
            )
    }

    fun startLoading() {
        // The spinner shows only when nothing is on screen yet; a catalog already shown stays
        // visible during the refresh.
        state.value = state.value.copy(loading = state.value.catalog == null, loadFailed = false)
        viewModelScope.launch {
            // A null refresh result throws here through !! and reaches onFailure like any other
            // error.
            runCatching { catalogRepository.refreshContract(false)!! }
                .onSuccess(::applyCatalog)
                .onFailure {
                    // Cancellation, and failures after a catalog is shown, leave loadFailed false.
                    state.value =
                        state.value.copy(
                            loading = false,
                            loadFailed =
                                state.value.catalog == null &&
                                    it !is CancellationException
                        )
                }
        }
    }
}
