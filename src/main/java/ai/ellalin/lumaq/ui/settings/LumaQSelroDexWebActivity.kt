/*
 * Shows a web page in SelroDexWebScreen, taking its title and URL from intent extras, and keeps
 * the window background and both system bars painted in backgroundArgb. applySystemBarStyle sets
 * every color and the icon appearance in one pass. It runs in onCreate, again in a posted task, in
 * onResume and on each focus gain. Each call writes the same values, so repeated calls leave the
 * same result.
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
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.relight.debug.SelroDexWebScreen
import app.relight.debug.backgroundArgb
import com.google.android.material.textfield.h_2

class LumaQSelroDexWebActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        applySystemBarStyle()
        val title = intent.getStringExtra("extra_operation_position_title").orEmpty()
        // A missing URL extra is parsed from an empty string, so the screen receives an empty Uri
        // rather than null.
        val uri = Uri.parse(intent.getStringExtra("extra_operation_position_url").orEmpty())
        setContent { SelroDexWebScreen(title = title, initialUrl = uri, onBack = { finish() }) }
        // Posted to run on a later turn of the main thread, after setContent has attached the
        // content.
        window.decorView.post { applySystemBarStyle() }
    }

    fun applySystemBarStyle() {
        val targetColor = backgroundArgb
        window.setBackgroundDrawable(ColorDrawable(targetColor))
        window.decorView.setBackgroundColor(targetColor)
        window.statusBarColor = targetColor
        window.navigationBarColor = targetColor
        window.navigationBarDividerColor = targetColor
        // These two further window calls run only on Q and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            h_2.B(window)
            h_2.v(window)
        }
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = false
        insetsController.isAppearanceLightNavigationBars = false
    }

    override fun onResume() {
        super.onResume()
        applySystemBarStyle()
        window.decorView.post { applySystemBarStyle() }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            applySystemBarStyle()
        }
    }
}
