package ai.ellalin.lumaq.pelnerex

import android.graphics.Color as AndroidColor
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.image.MaterialsFallbackLoader
import app.relight.debug.RuntimeEnvironment
import pelnerex.gallery.AssetCacheStore
import pelnerex.gallery.GalleryViewModel
import pelnerex.gallery.GalleryViewModelFactory
import pelnerex.gallery.PlayMaterialsCache
import analytics.sls.ContractLoader
import repository.PlayMaterialsSource
import java.io.File

/**
 * 动物吐槽单独模板列表页。
 *
 * 直接构建 GalleryViewModel。
 */
class PelneRexGalleryActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draws the content behind the status and navigation bars. Turning off light appearance
        // keeps the bar icons light.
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
        val repository = ContractLoader(
            playCache = PlayMaterialsCache(File(appContext.filesDir, "play_materials_cache"), env.rawValue),
            fleetClient = { PlayMaterialsSource(appContext, env) },
            fallbackLoader = { MaterialsFallbackLoader.load(appContext) },
        )
        val assetContext = applicationContext
        val assetStore = AssetCacheStore(
            File(assetContext.filesDir, "AnimalCoMaterialAssets"),
            { name -> assetContext.assets.open(name) },
            { it },
        )
        // The provider returns any existing GalleryViewModel for this activity, so the factory and
        // the repository passed to it are used only when none exists yet.
        val viewModel = ViewModelProvider(
            this,
            GalleryViewModelFactory(
                repository = repository,
                materialLoader = assetStore::load,
                appContext = this,
            ),
        )[GalleryViewModel::class.java]

        setContent {
            LuMaqTheme {
                GalleryScreen(
                    viewModel = viewModel,
                    onNavigateBack = { finish() },
                )
            }
        }

        // Tracks the page-enter event only on a fresh start, so a recreation with saved state,
        // such as after rotation, does not count a second visit.
        if (savedInstanceState == null) {
            AnalyticsTracker.track(AnalyticsEvent.MORE_SAMPLE_PAGE_ENTER)
        }
    }
}
