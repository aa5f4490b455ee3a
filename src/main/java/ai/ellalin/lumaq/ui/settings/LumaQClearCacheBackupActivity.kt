/*
 * Full-screen activity that draws edge to edge under a transparent status bar, hosts
 * ClearCacheBackupScreen and finishes on its back action.
 */
package ai.ellalin.lumaq.ui.settings

import android.graphics.Color
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.ui.common.installComposeContent
import app.relight.debug.ClearCacheBackupScreen

class LumaQClearCacheBackupActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        WindowCompat.setDecorFitsSystemWindows(window, false)

        window.statusBarColor = Color.TRANSPARENT

        // 0xFF121218 is a Long literal beyond the Int range, and toInt() keeps its low 32 bits as
        // the ARGB color Int.
        window.navigationBarColor = 0xFF121218.toInt()

        WindowInsetsControllerCompat(window, window.decorView).apply {
            // false keeps the bar icons light, to suit dark bar backgrounds.
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }

        installComposeContent {
            ClearCacheBackupScreen(onBack = { finish() })
        }
    }
}
