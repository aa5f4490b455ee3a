/*
 * Sets up an edge-to-edge gallery screen, builds its GalleryViewModel by hand from a catalog
 * repository (disk cache, fetch source, bundled loader) and an asset store, then renders
 * PelneRexGalleryScreen from the view model's uiState. The screen's callbacks feed back into the
 * view model. A LaunchedEffect keyed on resultToken reruns SuspendTask whenever the token changes.
 */
package ai.ellalin.lumaq.pelnerex

import android.graphics.Color as AndroidColor
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.d_2
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.album2.PreviewSemanticsLambda
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.image.MaterialsFallbackLoader
import app.postcard.MultiActionCallback
import app.postcard.PelneRexGalleryScreen
import app.postcard.ValueMapper
import app.relight.debug.RuntimeEnvironment
import app.relight.debug.SuspendTask
import app.theme.AppTheme
import pelnerex.gallery.AssetCacheStore
import pelnerex.gallery.GalleryViewModel
import pelnerex.gallery.GalleryViewModelFactory
import pelnerex.gallery.MaterialLoader
import pelnerex.gallery.MaterialTrackingAction
import pelnerex.gallery.PlayMaterialsCache
import analytics.sls.ContractLoader
import java.io.File

/**
 * 动物吐槽单独模板列表页。
 *
 * 直接构建 GalleryViewModel。
 */
class PelneRexGalleryActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the status and navigation bars, the bars are made transparent, and
        // their icons are set to the light style for a dark background.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = AndroidColor.TRANSPARENT
        window.navigationBarColor = AndroidColor.TRANSPARENT
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }

        // 直接构建 ViewModel
        val appContext = applicationContext
        val env = RuntimeEnvironment.current()
        // The cache directory is paired with env.key, so cached materials are tied to the current
        // runtime environment.
        val repository = ContractLoader(
            cache = PlayMaterialsCache(File(appContext.filesDir, "play_materials_cache"), env.key),
            fetch = d_2(appContext, env, 27),
            bundled = MaterialsFallbackLoader(appContext, 2),
        )
        val assetContext = applicationContext
        val assetStore = AssetCacheStore(
            File(assetContext.filesDir, "AnimalCoMaterialAssets"),
            PreviewSemanticsLambda(assetContext, 1),
            ValueMapper(12),
        )
        // ViewModelProvider returns the instance already held for this activity if one exists, so
        // after recreation the retained view model keeps its original dependencies.
        val viewModel = ViewModelProvider(
            this,
            GalleryViewModelFactory(
                catalogRepository = repository,
                materialPreparer = MaterialLoader(assetStore),
                activity = this,
            ),
        )[GalleryViewModel::class.java]

        setContent {
            AppTheme.applyTheme(true, false) {
                val state = viewModel.uiState.collectAsStateWithLifecycle()
                // A new result token finishes the activity with the selection.
                LaunchedEffect(state.value.resultToken) { SuspendTask(4, this@PelneRexGalleryActivity, state)(this) }
                PelneRexGalleryScreen(
                    state = state.value,
                    onBack = { finish() },
                    onRetry = viewModel::startLoading,
                    onCategory = { MultiActionCallback(viewModel, this@PelneRexGalleryActivity)(it.id) },
                    onMaterial = MaterialTrackingAction(viewModel, this@PelneRexGalleryActivity, 0),
                    onMaterialVisible = MaterialTrackingAction(viewModel, this@PelneRexGalleryActivity, 1),
                    onDismissPrepareFailure = { viewModel.state.value = viewModel.state.value.copy(prepareFailed = false) },
                )
            }
        }

        // A null bundle means a fresh launch rather than a recreation, so the page-enter event is
        // tracked once per visit.
        if (savedInstanceState == null) {
            AnalyticsTracker.track(AnalyticsEvent.MORE_SAMPLE_PAGE_ENTER)
        }
    }
}
