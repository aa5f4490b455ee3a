/*
 * Packs several unrelated one-argument callbacks into one function object. The kind value picks
 * the branch, target is the object that branch casts and acts on, and the argument is cast to the
 * type that branch expects. A target or argument of the wrong type throws ClassCastException. The
 * branches update an overlay quote, deselect a preview asset, build a preview pager view, forward
 * vision results, switch gallery categories and release a campaign WebView.
 */
package app.postcard

import ai.ellalin.lumaq.albumimport.AlbumImportPhotoPreviewActivity
import ai.ellalin.lumaq.pelnerex.PelneRexGalleryActivity
import ai.ellalin.lumaq.campaign.LumaQCampaignActivity
import ai.ellalin.lumaq.ui.widgets.PostcardOverlayView
import android.content.Context
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import app.album2.PhotoAsset
import app.album2.PreviewPager
import app.album2.PreviewState
import app.album2.PreviewContentLambda
import app.gesture.DragDismissProgressFunction
import app.render.FunctionAdapter
import app.analytics.AnalyticsTracker
import app.analytics.AnalyticsEvent
import app.gesture.model.VisionResultListener
import app.gesture.model.VisionResult
import pelnerex.gallery.GalleryUiState
import pelnerex.gallery.GalleryViewModel

/**
 * Kinds 0 to 4 select fixed branches, and any other value falls to the WebView branch, so an
 * unknown kind still needs a LumaQCampaignActivity target.
 */
class MultiActionCallback(
    val target: Any?,
    val kind: Int
) : (Any?) -> Any? {

    // Category selector callback; the activity is not kept
    constructor(viewModel: GalleryViewModel, activity: PelneRexGalleryActivity) : this(viewModel, 4)

    override fun invoke(value: Any?): Any {
        return when (kind) {
            0 -> {
                val view = target as PostcardOverlayView
                val result = value as PostcardQuote
                // Quote ids start at 1 while quoteIndex starts at 0, so id 1 sets index 0.
                view.quoteIndex = result.id - 1
                view.quote = result.quoteText
                view.invalidate()
            }

            1 -> {
                val activity = target as AlbumImportPhotoPreviewActivity
                val asset = value as PhotoAsset
                val selected = activity.selectionState
                // remove returns the previous entry or null, so listeners hear only of real
                // deselections; an id that is absent or already removed changes nothing.
                val didEdit = selected.selectedAssets.remove(asset.id) != null
                if (didEdit) {
                    selected.notifyListeners()
                }
                Unit
            }

            2 -> {
                val state = target as PreviewState
                val context = value as Context
                val recycler = RecyclerView(context)
                val pager = PreviewPager(
                    recyclerView = recycler,
                    assets = state.assets,
                    getSelectedAssetId = state.selectedAssetId,
                    initialIndex = state.initialIndex,
                    getContentFunction = PreviewContentLambda(state, 1),
                    getProgressFunction = DragDismissProgressFunction(state),
                    onAssetChanged = FunctionAdapter(state, 11)
                )
                // The pager is stored on the state before the RecyclerView is returned, so the
                // state holds the pager behind the view the caller receives.
                state.player = pager
                recycler
            }

            3 -> {
                val listener = target as VisionResultListener
                val result = value as VisionResult
                listener.onResult(result)
            }

            4 -> {
                val viewModel = target as GalleryViewModel
                val categoryId = value as String
                // Nothing happens when the id is unknown to uiState or is already selected.
                val state = viewModel.uiState.value as GalleryUiState
                val category = state.categories.firstOrNull { it.id == categoryId }
                if (category != null) {
                    val currentState = viewModel.uiState.value as GalleryUiState
                    if (currentState.selectedCategoryId != categoryId) {
                        // Only switch when the stored state still knows the category
                        if ((viewModel.state.value as GalleryUiState).categories.any { it.id == categoryId }) {
                            viewModel.selectedCategoryIdFromSwitch = true
                            viewModel.state.value = (viewModel.state.value as GalleryUiState).copy(
                                selectedCategoryId = categoryId
                            )
                        }
                        // Tracking runs whenever the id differs from the current selection, even
                        // if the check above skipped the switch.
                        AnalyticsTracker.trackWithProperties(
                            AnalyticsEvent.CATEGORY_TAB_SWITCH,
                            AnalyticsTracker.buildProperties("category_id", category.displayName)
                        )
                    }
                }
                Unit
            }

            else -> {
                val activity = target as LumaQCampaignActivity
                val webView = value as WebView
                // The field is cleared only when it refers to this same instance, but
                // releaseWebView runs for every WebView passed in.
                if (activity.webView === webView) {
                    activity.webView = null
                }
                activity.releaseWebView(webView)
            }
        }
    }
}
