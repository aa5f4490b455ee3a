/*
 * Shows one legal document in LegalDocumentWebScreen on an edge-to-edge window; its title and
 * address arrive as intent extras. applySystemBars paints the window, the decor view and both
 * system bars with backgroundColor. It runs in onCreate, again in a task posted to the decor view,
 * on each resume and whenever focus returns, so these colors are the last ones applied at each of
 * those points. fullscreenState holds the page's error flag, which the screen's onError sets and
 * onReloadRequested clears.
 */
package ai.ellalin.lumaq.ui.settings

import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.android.material.textfield.h_2
import app.relight.debug.LegalDocumentWebScreen
import app.relight.debug.backgroundColor

class LumaQLegalDocumentWebActivity : ComponentActivity() {

    /**
     * True while the page shows its load failure; a retry sets it back to false.
     */
    @JvmField val fullscreenState = mutableStateOf(false)
    /**
     * Delegates to fullscreenState, so the assignments in the screen callbacks recompose the
     * screen.
     */
    private var fullscreen by fullscreenState

    fun applySystemBars() {

        val bg = backgroundColor

        window.setBackgroundDrawable(ColorDrawable(bg))

        window.decorView.setBackgroundColor(bg)

        window.statusBarColor = bg

        window.navigationBarColor = bg

        window.navigationBarDividerColor = bg

        // Only on Android 10 (API 29) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            h_2.B(window)
            h_2.v(window)
        }

        val ins = WindowInsetsControllerCompat(window, window.decorView)

        ins.isAppearanceLightStatusBars = false

        ins.isAppearanceLightNavigationBars = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        WindowCompat.setDecorFitsSystemWindows(window, false)

        applySystemBars()

        // Missing extras become empty strings instead of null. The keys match the ones
        // LumaQAboutActivity puts.
        val title = intent.getStringExtra("extra_title").orEmpty()

        val url = Uri.parse(intent.getStringExtra("extra_url").orEmpty())

        setContent {

            LegalDocumentWebScreen(
                title = title,
                url = url,
                isError = fullscreen,
                onBack = { finish() },
                onReloadRequested = { fullscreen = false },
                onError = { fullscreen = true }
            )
        }

        // Posted so it runs after the current UI-thread work, once the content has been set, and
        // applies the colors again on top of it.
        window.decorView.post {

            applySystemBars()
        }
    }

    override fun onResume() {

        super.onResume()

        applySystemBars()

        window.decorView.post {

            applySystemBars()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {

        super.onWindowFocusChanged(hasFocus)

        // Only on gaining focus; losing focus leaves the bars as they are.
        if (hasFocus) applySystemBars()
    }
}
