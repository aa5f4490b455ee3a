/*
 * Acts as a single function object whose integer action, fixed at construction, picks what to do
 * with the incoming value, which is cast to the type that action expects. The actions update the
 * activity's server status state, copy an identifier to the clipboard, turn a download-server
 * start result into toasts, start or stop the computer file download server, and switch the
 * runtime environment. Start and stop both read and change the server's state under
 * ComputerFileDownloadServer.lock. Starting hands its work to a named background executor together
 * with a new callback of action 2, which routes the outcome to the result handler.
 */
package app.relight.debug

import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.ui.settings.LumaQMagicActivity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import app.camera3.DispatchRunnable
import app.camera3.DispatchTask
import app.prefs.SharedPrefsCache
import app.relight.ModelDownloadCoordinator
import app.util.Logger
import app.util.ThreadPools
import app.util.ToastUtils

class MagicActivityCallback(
    private val activity: LumaQMagicActivity,
    private val action: Int,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        // A value of the wrong type throws ClassCastException, and any action outside 0 to 3 falls
        // to the environment switch, so action 7 casts its value to RuntimeEnvironment.
        when (action) {
            0 -> setServerStatus(value as RunningBase)
            1 -> copyIdentifier(value as String)
            2 -> handleComputerFileDownloadResult(value as LoginResult)
            3 -> syncComputerFileDownloadServer(value as Boolean)
            else -> switchRuntimeEnvironment(value as RuntimeEnvironment)
        }
    }

    private fun setServerStatus(status: RunningBase) {
        activity.serverStatusState.value = status
    }

    private fun copyIdentifier(identifier: String) {
        // The safe cast yields null if the service is not a ClipboardManager; then nothing is
        // copied and no toast appears.
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        if (clipboard != null) {
            clipboard.setPrimaryClip(
                ClipData.newPlainText(activity.getString(R.string.settings_magic_clipboard_label), identifier),
            )
            ToastUtils.showToast(activity, activity.getString(R.string.settings_magic_identifier_copied), 0)
        }
    }

    private fun handleComputerFileDownloadResult(result: LoginResult) {
        // Success shows nothing; only the two failure kinds produce a toast.
        when (result) {
            is Success -> Unit
            NoNetworkAddress -> ToastUtils.showToastResource(activity, R.string.settings_computer_download_no_network)
            is ResultFailure -> ToastUtils.showToastResource(activity, R.string.settings_computer_download_start_failed)
        }
    }

    private fun syncComputerFileDownloadServer(enabled: Boolean) {
        if (!enabled) {
            // Taking the socket, clearing the field and setting ServerStopped in one locked block
            // means no other thread sees a stopped state with a live socket; the close itself runs
            // after the lock is released, so blocking I/O never holds it.
            val socket = synchronized(ComputerFileDownloadServer.lock) {
                val current = ComputerFileDownloadServer.serverSocket
                ComputerFileDownloadServer.serverSocket = null
                ComputerFileDownloadServer.setState(ServerStopped)
                current
            }
            // A failed close is logged rather than thrown, so the active clients are still closed.
            runCatching { socket?.close() }.exceptionOrNull()?.let {
                Logger.log(5, "ComputerFileDownloadServer", "stop: failed to close server socket.", it)
            }
            ComputerFileDownloadServer.closeActiveClients()
        } else {
            val context = activity.applicationContext
            // Action 2 sends the start outcome to handleComputerFileDownloadResult.
            val callback = MagicActivityCallback(activity, 2)
            val appContext = context.applicationContext
            synchronized(ComputerFileDownloadServer.lock) {
                val status = ComputerFileDownloadServer.state
                // An already running server is not started again; its status is posted to the main
                // thread with the callback, and returning from inside synchronized releases the
                // lock.
                if (status is RunningInfo) {
                    ThreadPools.postToMain(DispatchTask(callback, status, 20))
                    return
                }
                if (status is ServerStarting) {
                    ThreadPools.postToMain(DispatchRunnable(callback, 16))
                    return
                }
                // Setting ServerStarting before the lock is released makes a second enable that
                // arrives meanwhile take the ServerStarting branch instead of launching another
                // start.
                ComputerFileDownloadServer.setState(ServerStarting)
            }
            // Starting the server happens off the main thread; the callback reports the outcome.
            ThreadPools.executeNamed("lumaq.computer.download.control", DispatchTask(appContext, callback, 21))
        }
    }

    private fun switchRuntimeEnvironment(environment: RuntimeEnvironment) {
        // The comparison is by identity; choosing the current environment does nothing and shows
        // no toast.
        if (RuntimeEnvironment.current() !== environment) {
            // New model download tasks are blocked while the preference is written and the
            // environment reloads.
            synchronized(ModelDownloadCoordinator.lock) {
                ModelDownloadCoordinator.taskCreationDisabled = true
            }
            Logger.info("NormalModelDownload", "environment switch started: new task creation disabled")
            try {
                SharedPrefsCache.putString("ai.lm.magic", "runtime_environment", environment.key)
                EnvironmentReloader(activity).reload()
            } finally {
                // The finally block re-enables task creation even if the reload throws; in that
                // case the exception propagates and the toast is skipped.
                ModelDownloadCoordinator.enableTaskCreation()
            }
            ToastUtils.showToast(
                activity,
                activity.getString(R.string.settings_magic_environment_switched, environment.label),
                0,
            )
        }
    }
}
