/*
 * Opens the feedback screen edge to edge, with the window resizing for the soft keyboard.
 * FeedbackScreen gets a FeedbackViewModel built on the lazily supplied AccountAuthService.
 */
package ai.ellalin.lumaq.ui.settings

import android.graphics.Color
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.relight.debug.AccountAuthService
import app.relight.debug.FeedbackScreen
import app.relight.debug.FeedbackViewModel
import app.camera3.DeferredValueSupplier

class LumaQFeedbackActivity : ComponentActivity() {

    /**
     * Lazy value from DeferredValueSupplier(16), read and cast to AccountAuthService when the
     * content composes.
     */
    private val deferredValue = lazy(DeferredValueSupplier(16))

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Runs first in onCreate, before the lazy service is read during composition.
        AccountAuthService.init(applicationContext)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // ADJUST_RESIZE shrinks the window when the keyboard opens, so the input area stays
        // reachable.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = 0xFF121218.toInt()
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }

        setContent {
            FeedbackScreen(viewModel = FeedbackViewModel(deferredValue.value as AccountAuthService), onBack = { finish() })
        }
    }
}
