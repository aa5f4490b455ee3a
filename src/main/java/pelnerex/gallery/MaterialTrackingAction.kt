/*
 * Handles gallery material events as a function of theme and material, acting only when the pair
 * belongs to the selected category of the catalog's default play. A click builds a
 * PelneRexIdentity and marks it as preparing in the shared state. It then prepares the material
 * off the main thread and, on success, stores a PreparedSelection in PreparedSelectionCache under
 * a fresh token that is published as resultToken. Exposure events are deduplicated through the
 * ViewModel's exposedIdentities, and both paths send analytics.
 */
package pelnerex.gallery

import ai.ellalin.lumaq.pelnerex.PelneRexGalleryActivity
import androidx.lifecycle.viewModelScope
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// kind 0 handles a click on a material (prepare and shoot), any other kind handles its exposure
class MaterialTrackingAction(
        private val viewModel: GalleryViewModel,
        activity: PelneRexGalleryActivity,
        private val kind: Int
) : (PlayMaterialTheme, PlayMaterial) -> Unit {
    override fun invoke(theme: PlayMaterialTheme, material: PlayMaterial) {
        when (kind) {
            0 -> {
                val category = viewModel.uiState.value.selectedCategory ?: return
                val state = viewModel.state
                val uiState = state.value
                val catalog = uiState.catalog ?: return
                val selectedCategory = uiState.selectedCategory ?: return
                val play = catalog.findDefaultPlay()
                // A prepare already in flight blocks new clicks, and a theme or material outside
                // the current selection is ignored, so stale callbacks do nothing.
                if (play == null ||
                                uiState.preparingIdentity != null ||
                                theme !in selectedCategory.themes ||
                                material !in theme.materials
                ) {
                    return
                }
                val identity =
                        PelneRexIdentity(
                                playId = play.id,
                                categoryId = selectedCategory.id,
                                themeId = theme.id,
                                materialId = material.id
                        )
                // This is set before launching, so a second click arriving meanwhile sees
                // preparingIdentity and returns.
                state.value = uiState.copy(preparingIdentity = identity, prepareFailed = false)
                viewModel.viewModelScope.launch {
                    val prepared =
                            runCatching {
                                // Preparation runs on the IO dispatcher; runCatching sends any
                                // exception to the same null result as a failed prepare.
                                withContext(Dispatchers.IO) {
                                    viewModel.prepareMaterial(identity, material)
                                }
                            }
                                    .getOrNull()
                    // A failure clears the preparing flag and sets prepareFailed, and no token is
                    // made.
                    if (prepared == null) {
                        state.value =
                                state.value.copy(preparingIdentity = null, prepareFailed = true)
                        return@launch
                    }
                    // The series name is the Chinese name unless that is blank, in which case the
                    // English name is used.
                    val analyticsValues =
                            PelneRexAnalyticsValues(
                                    statAnimalMaterialId = material.displayName,
                                    statCategoryId = selectedCategory.displayName,
                                    statSeriesId = theme.nameZh.ifBlank { theme.nameEn },
                                    statPosition = material.sort
                            )
                    val selection =
                            PreparedSelection(
                                    identity = identity,
                                    configVersion = catalog.configVersion,
                                    catalogSchemaVersion = catalog.schemaVersion,
                                    material = prepared,
                                    themeMaterials = theme.materials,
                                    analyticsValues = analyticsValues
                            )
                    // State is read again because it may have changed during preparation; the
                    // snapshot taken before launch is not reused.
                    val current = state.value
                    // A random UUID keys the cached selection, and only this token goes into the
                    // UI state.
                    val token = UUID.randomUUID().toString()
                    PreparedSelectionCache.selections[token] = selection
                    state.value = current.copy(preparingIdentity = null, resultToken = token)
                }
                // The click is logged as soon as preparation starts, whether or not it later
                // succeeds.
                AnalyticsTracker.trackWithProperties(
                        AnalyticsEvent.MATERIAL_CLICK_SHOOT,
                        mapOf(
                                "animal_material_id" to material.displayName,
                                "category_id" to category.displayName,
                                "series_id" to theme.nameZh.ifBlank { theme.nameEn }
                        )
                )
            }
            else -> {
                val uiState = viewModel.uiState.value
                val category = uiState.selectedCategory
                val play = uiState.catalog?.findDefaultPlay()
                // These are the same membership checks a click uses; events for a theme or
                // material outside the selected category are dropped.
                if (category != null &&
                                play != null &&
                                theme in category.themes &&
                                material in theme.materials
                ) {
                    val identity =
                            PelneRexIdentity(
                                    playId = play.id,
                                    categoryId = category.id,
                                    themeId = theme.id,
                                    materialId = material.id
                            )
                    // add returns false for an identity already seen, so each material is reported
                    // as exposed at most once per ViewModel.
                    if (viewModel.exposedIdentities.add(identity)) {
                        AnalyticsTracker.trackWithProperties(
                                AnalyticsEvent.MATERIAL_EXPOSE,
                                mapOf(
                                        "animal_material_id" to material.displayName,
                                        "category_id" to category.displayName,
                                        "series_id" to theme.nameZh.ifBlank { theme.nameEn }
                                ) + ("position" to material.sort)
                        )
                    }
                }
            }
        }
    }
}
