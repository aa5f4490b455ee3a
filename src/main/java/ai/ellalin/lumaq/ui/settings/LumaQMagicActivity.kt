/*
 * Debug menu page that hands each button to a MagicActivityActions code. It shows the push device
 * id, the channel id and the state of the computer file download server. loadIdentifiers refreshes
 * both ids in onCreate and on each resume, turning blank values and RuntimeExceptions into null.
 * Between onStart and onStop, pushListener is registered with ComputerFileDownloadServer and is
 * called once with the current state right after it is added, so serverStatusState matches the
 * server.
 */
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
import app.analytics.ChannelIdProvider
import app.relight.debug.ComputerFileDownloadServer
import app.relight.debug.MagicActivityActions
import app.relight.debug.MagicActivityCallback
import app.relight.debug.RunningBase
import app.relight.debug.magicScreen

class LumaQMagicActivity : ComponentActivity() {

    /** The computer file download server's state, kept current by pushListener. */
    val serverStatusState = mutableStateOf<RunningBase>(ComputerFileDownloadServer.state)

    /**
     * null when the push service is absent, returns a blank id, or throws a RuntimeException.
     */
    private var deviceId by mutableStateOf<String?>(null)

    private var channelId by mutableStateOf<String?>(null)

    /**
     * Held as a single instance, so the object removed in onStop is the same one added in onStart.
     */
    private val pushListener: MagicActivityCallback = MagicActivityCallback(this, 0)

    private fun loadIdentifiers() {

        deviceId = try {

            // Example: an id of "  " trims to "", and ifEmpty turns that into null, so the screen
            // gets null rather than a blank id.
            PushServiceFactory.getCloudPushService()
                ?.deviceId
                ?.trim()
                ?.ifEmpty { null }

        } catch (_: RuntimeException) {

            // Only RuntimeException is caught, and in that case the page still opens with a null
            // id.
            null
        }

        channelId = try {

            ChannelIdProvider.getChannelId(applicationContext)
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

            // computerDownloadState reads serverStatusState inside composition, so each listener
            // update redraws the screen.
            magicScreen(
                onBack = { MagicActivityActions(this, 2).invoke() },
                onSandboxBrowserClick = { MagicActivityActions(this, 3).invoke() },
                onAbTestDebugClick = { MagicActivityActions(this, 4).invoke() },
                onRelightDebugImportClick = { MagicActivityActions(this, 5).invoke() },
                onRelightResultsClick = { MagicActivityActions(this, 6).invoke() },
                onReportHistoryClick = { MagicActivityActions(this, 7).invoke() },
                onEnvironmentSelected = MagicActivityCallback(this, 4),
                onClearRelightModelsClick = { MagicActivityActions(this, 0).invoke() },
                onShareLogsClick = { MagicActivityActions(this, 1).invoke() },
                aliyunPushDeviceId = deviceId,
                businessDeviceId = channelId,
                onIdentifierCopy = MagicActivityCallback(this, 1),
                computerDownloadState = serverStatusState.value,
                onComputerDownloadChange = MagicActivityCallback(this, 3)
            )
        }
    }

    override fun onResume() {

        super.onResume()

        loadIdentifiers()
    }

    override fun onStart() {

        super.onStart()

        // The listener is added before the state is read, so a change made between the two calls
        // still reaches it.
        ComputerFileDownloadServer.listeners.add(pushListener)

        pushListener.invoke(ComputerFileDownloadServer.state)
    }

    override fun onStop() {

        // Removed before super.onStop, so a stopped activity receives no further updates.
        ComputerFileDownloadServer.listeners.remove(pushListener)

        super.onStop()
    }
}
