package ai.ellalin.lumaq.ui.settings

import android.graphics.Color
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
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import app.relight.debug.CameraApiClients
import app.relight.debug.FileDownloadServer
import app.relight.debug.MagicActivityCallback
import settingsui.MagicServerState

class LumaQMagicActivity : ComponentActivity() {

    private var selectedOption by mutableStateOf(MagicServerState.INITIAL)

    private var deviceId by mutableStateOf<String?>(null)

    private var channelId by mutableStateOf<String?>(null)

    private val pushListener: MagicActivityCallback = MagicActivityCallback(this, 0)

    private fun loadIdentifiers() {

        // A blank or whitespace-only id becomes null. A RuntimeException from the push service
        // also gives null, so the screen still shows.
        deviceId = try {

            PushServiceFactory.getCloudPushService()
                ?.deviceId
                ?.trim()
                ?.ifEmpty { null }

        } catch (_: RuntimeException) {

            null
        }

        channelId = try {

            applicationContext

            // Follows the same rule as deviceId: trimmed, blank becomes null, and failures become
            // null.
            CameraApiClients.getChannelId()
                ?.trim()
                ?.ifEmpty { null }

        } catch (_: RuntimeException) {

            null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        WindowCompat.setDecorFitsSystemWindows(window, false)

        window.statusBarColor = Color.TRANSPARENT

        window.navigationBarColor = 0xFF121218.toInt()

        WindowInsetsControllerCompat(window, window.decorView).apply {

            isAppearanceLightStatusBars = false

            isAppearanceLightNavigationBars = false
        }

        loadIdentifiers()

        setContent {

            QuickMagicScreen(
                selectedOption = selectedOption,
                deviceId = deviceId,
                channelId = channelId
            )
        }
    }

    override fun onResume() {

        super.onResume()

        // Read again on every resume, so ids that became available while away are shown.
        loadIdentifiers()
    }

    override fun onStart() {

        super.onStart()

        // The listener is registered only between onStart and onStop, so the shared list does not
        // hold this activity after it stops.
        FileDownloadServer.listeners.add(pushListener)

        // Delivers the current state at once instead of waiting for the next change.
        pushListener.invoke(FileDownloadServer.currentState)
    }

    override fun onStop() {

        // Removed before super.onStop, mirroring the add in onStart.
        FileDownloadServer.listeners.remove(pushListener)

        super.onStop()
    }
}
