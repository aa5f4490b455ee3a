/*
 * Holds a target object and an integer selector. run() casts the target to the type that selector
 * expects and performs one short action on it, from bumping a counter or cancelling a callback to
 * resetting controllers, clearing downloaded model data and relaying TCP connections. Several
 * selectors work together: 4 schedules a new instance whose constructor maps to 3 on a named
 * worker, and 3 then posts its follow-up to the main thread. Selector 7 is the timeout that
 * RelightWebClient schedules on its web view. Each selector must be paired with its matching
 * target type, since a mismatch fails the cast at run time.
 */
package app.camera3

import ai.ellalin.lumaq.LumaQApp
import ai.ellalin.lumaq.LumaQStartupActivity
import ai.ellalin.lumaq.PolaroidRecentlyDeletedActivity
import ai.ellalin.lumaq.PolaroidRecentlyDeletedPreviewActivity
import ai.ellalin.lumaq.PolaroidShareSaveToAlbumActivity
import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.ui.camera.PointOfInterestView
import ai.ellalin.lumaq.ui.settings.LumaQAboutActivity
import ai.ellalin.lumaq.ui.settings.LumaQMagicActivity
import ai.ellalin.lumaq.ui.settings.LumaQSelroDexWebActivity
import ai.ellalin.lumaq.ui.widgets.AnimalCoPreviewOverlayView
import ai.ellalin.lumaq.ui.widgets.CameraTimestampOverlayView
import ai.ellalin.lumaq.ui.widgets.OnboardingHomeEmbeddedSampleCarouselView
import ai.ellalin.lumaq.ui.widgets.RetroSparkleOverlayView
import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.media3.exoplayer.audio.i_2
import app.album.CameraUtils
import app.album2.AlbumScrubberView
import app.album2.ScrubberState
import app.camera4.StarCollageController
import app.camera4.VisionTracker
import app.camera6.ActionCallback
import app.camera6.AnimationEndAction
import app.collage.SelectionMode
import app.camera.overlay.NoticeVisibilityController
import app.palette.PostcardPaletteController
import app.model.PersonalInfoPolicyStore
import app.relight.ModelDownloadCoordinator
import app.relight.ModelStatus
import app.relight.ModelStore
import app.relight.NetworkStateCallback
import app.relight.Snapshot
import app.relight.debug.AliyunCaptchaBridge
import app.relight.debug.AuthCallback
import app.relight.debug.ComputerFileDownloadServer
import app.relight.debug.MagicActivityCallback
import app.relight.debug.ResultFailure
import app.relight.debug.RunningBase
import app.update.TunnelConnection
import app.update.TunnelServer
import app.update.UpdatePopupController
import app.util.Logger
import app.util.ThreadPools
import app.util.ToastUtils
import eightbitlab.com.blurview.BlurView
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.atomic.AtomicInteger

// Runs one of several small tasks on [op], chosen by [opType].
class DispatchRunnable(
    val op: Any,
    val opType: Int,
) : Runnable {

    // The context is not used; this form always runs task 3 on the startup listener.
    constructor(context: Context, task: StartupInsetsListener) : this(task, 3)

    /**
     * Dispatch uses opType alone, and each branch casts op unchecked, so a mismatched pairing
     * throws ClassCastException at the cast.
     */
    override fun run() {
        when (opType) {
            0 -> (op as AtomicInteger).incrementAndGet()
            1 -> (op as ActionCallback).onAction()
            // Slides the recycler view back to its resting position, translationY 0, over 260 ms,
            // from whatever offset it had.
            2 -> (op as RecyclerEdgeEffect).recyclerView.animate().translationY(0f).setDuration(260L).start()
            3 -> {
                // Runs on the worker started by case 4. It reads the personal-info policy off the
                // main thread and hands the activity and that policy to the main thread as
                // DispatchTask type 8.
                val activity = op as StartupInsetsListener
                val trackSuccess = LumaQApp.diagnosticsStarted
                val current = PersonalInfoPolicyStore.getPolicyOrDefault()
                ThreadPools.postToMain(DispatchTask(activity, current, 8))
            }
            4 -> {
                val host = op as LumaQStartupActivity
                // Does nothing once the startup activity has navigated, so no splash work is
                // started after navigation.
                if (!host.navigated) {
                    val activity = StartupInsetsListener(host)
                    val diagnosticsStarted = LumaQApp.diagnosticsStarted
                    // The secondary constructor maps to type 3, so the policy read in case 3
                    // happens on the named worker and not on this thread.
                    ThreadPools.executeNamed("lumaq.startup.splash", DispatchRunnable(host.applicationContext, activity))
                }
            }
            5 -> {
                val activity = op as PolaroidRecentlyDeletedActivity
                // loader must be set; the !! throws if it is null. The records are listed on this
                // thread, and only the UI update is posted back through runOnUiThread as
                // DispatchTask type 10.
                val records = activity.loader!!.listRecentlyDeletedRecords()
                activity.runOnUiThread(DispatchTask(activity, records, 10))
            }
            6 -> {
                val activity = op as PolaroidRecentlyDeletedPreviewActivity
                activity.finish()
                // Zero enter and exit animations make the finish instant, with no transition.
                activity.overridePendingTransition(0, 0)
            }
            // Scheduled by RelightWebClient's second constructor on its web view; dispose ignores
            // it if the client was already disposed.
            7 -> (op as RelightWebClient).dispose("timeout")
            8 -> {
                val activity = op as PolaroidShareSaveToAlbumActivity
                ToastUtils.showToastResource(activity, R.string.polaroid_edit_save_failed)
                activity.finish()
            }
            9 -> {
                val host = op as PointOfInterestView
                // Without a target the view is left unchanged. Cancelling first stops any running
                // animation, so the fade to half opacity over 200 ms starts from the current alpha
                // instead of competing with it.
                if (host.hasTarget) {
                    host.animate().cancel()
                    host.animate().alpha(0.5f).setDuration(200L).setInterpolator(AccelerateDecelerateInterpolator()).start()
                }
            }
            10 -> {
                val controller = op as StarCollageController
                val scheduler = controller.regionTracker
                // Turns tracking off and drops every cached result, baseline, ranking, streak and
                // snapshot so the next session starts empty. Selection returns to AUTOMATIC, and
                // the palette settings return to their default state with callbackInvoked cleared.
                scheduler.enabled = false
                scheduler.sampleGate.b_4 = null
                val state = scheduler.themeController
                state.tracker.baseline = null
                state.tracker.topThree.clear()
                state.tracker.changeStreak = 0
                state.tracker.lastTimestamp = null
                state.snapshot = null
                state.activeTheme = null
                state.selectionMode = SelectionMode.AUTOMATIC
                scheduler.lastResult = null
                val settings = controller.settings
                settings.callbackInvoked = false
                settings.target = PostcardPaletteController.defaultState()
            }
            11 -> {
                val controller = op as VisionTracker
                // The callback is removed from the handler before the reference is cleared;
                // clearing first would lose the only handle to a frame still queued to run.
                controller.pendingFrame?.let { controller.mainHandler.removeCallbacks(it) }
                controller.pendingFrame = null
            }
            12 -> {
                val controller = op as NoticeVisibilityController
                // A hidden controller ignores the call. onShow is read and cleared before it runs,
                // so one assigned show action runs at most once.
                if (!controller.visible) return
                val showAction = controller.onShow as Runnable?
                controller.onShow = null
                // With no show action the notice is hidden at once, and the hide action, read
                // before hide(), runs after it.
                if (showAction == null) {
                    val hideAction = controller.onHide as Runnable?
                    controller.hide()
                    hideAction?.run()
                } else {
                    // animating is set before the show action runs; if the action throws a
                    // RuntimeException, the same hide path as above is taken.
                    controller.animating = true
                    try {
                        showAction.run()
                    } catch (ignored: RuntimeException) {
                        val hideAction = controller.onHide as Runnable?
                        controller.hide()
                        hideAction?.run()
                    }
                }
            }
            13 -> (op as AuthCallback).onSuccess()
            14 -> {
                val host = op as AliyunCaptchaBridge
                // Failure is reported only while the bridge is not yet marked handled, so this
                // check adds nothing once another path has handled it.
                if (!host.handled.get()) {
                    host.onFailure()
                }
            }
            15 -> {
                val status = op as RunningBase
                // Each listener gets the status; a listener that throws is logged and the
                // remaining listeners still run.
                ComputerFileDownloadServer.listeners.forEach { listener ->
                    try {
                        listener(status)
                    } catch (throwable: Throwable) {
                        Logger.log(5, "ComputerFileDownloadServer", "updateStatusLocked: status listener failed.", throwable)
                    }
                }
            }
            16 -> {
                val callback = op as MagicActivityCallback
                // Tells the callback that the start failed because the HTTP service is already
                // starting, wrapped as a ResultFailure.
                callback.invoke(
                    ResultFailure(
                        IllegalStateException("HTTP service is already starting"),
                    ),
                )
            }
            17 -> {
                val activity = op as LumaQAboutActivity
                // The progress flag clears in every case; the gate is armed only when content is
                // showing and at least one policy is loaded.
                activity.showProgress = false
                if (!activity.showContent || activity.policies.isEmpty()) return
                // Arming sets suppressed and resets the press timer and counter, so the next chord
                // starts from zero presses.
                activity.suppressed = true
                activity.pressStartTime = 0L
                activity.pressCount = 0
                Logger.info("LumaQAboutActivity", "armMagicGate: volume chord unlocked.")
            }
            18 -> {
                val activity = op as LumaQMagicActivity
                val appContext = activity.applicationContext
                val coordinator = ModelDownloadCoordinator
                // Developer clear: stops downloads, detaches the network listener and deletes
                // stored model files, then reports whether storage ended up empty.
                coordinator.initialize(appContext)
                Logger.info("NormalModelDownload", "developer clear started")
                var shouldClearStorage: Boolean
                val resolvedStore: ModelStore
                val operationLock = coordinator.lock
                // Under the coordinator lock the clearing flag is raised first. The active job is
                // then flagged cancelled and dropped, listeners are removed and progress is reset
                // to MISSING at 0, so other holders of the lock see one consistent idle state.
                synchronized(operationLock) {
                    coordinator.developerClearing = true
                    coordinator.activeTask = null
                    coordinator.activeJob?.lock?.cancelled?.set(true)
                    coordinator.activeJob = null
                    coordinator.progressListeners.clear()
                    coordinator.progressState = Snapshot(ModelStatus.MISSING, 0)
                    coordinator.deferredNetworkRecovery = false
                    coordinator.deferredReplacement = null
                    // requireNotNull throws IllegalArgumentException if no store is set after the
                    // initialize call above.
                    resolvedStore = requireNotNull(coordinator.modelStore)
                }
                val context = appContext.applicationContext
                val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
                val networkCallback: NetworkStateCallback?
                synchronized(operationLock) {
                    networkCallback = coordinator.networkCallback
                    coordinator.networkCallback = null
                    coordinator.lastNetwork = null
                }
                if (networkCallback != null) {
                    runCatching {
                        if (connectivityManager != null) {
                            connectivityManager.unregisterNetworkCallback(networkCallback)
                        }
                    }.onFailure { error ->
                        Logger.log(5, "NormalModelDownload", "Failed to unregister relight model network listener", error)
                    }
                }
                resolvedStore.deleteTask()
                resolvedStore.deleteModelInfo()
                // Stays true if parentDir does not exist; otherwise it ends true only if a listing
                // afterwards finds nothing. Example: with three children where one fails to
                // delete, one entry remains, so it becomes false.
                shouldClearStorage = true
                synchronized(resolvedStore.lock) {
                    if (resolvedStore.parentDir.exists()) {
                        resolvedStore.parentDir.listFiles()?.forEach { child ->
                            if (!ModelStore.deleteRecursively(child)) {
                                Logger.warn("RelightModelStorage", "Failed to clear model data: ${child.absolutePath}")
                            }
                        }
                        val remaining = resolvedStore.parentDir.listFiles()
                        shouldClearStorage = remaining.isNullOrEmpty()
                    }
                }
                synchronized(operationLock) {
                    // developerClearing is lowered only after a full clear; after a partial one it
                    // stays raised.
                    if (shouldClearStorage) {
                        coordinator.developerClearing = false
                    }
                }
                Logger.info("NormalModelDownload", "developer clear finished: cleared=$shouldClearStorage")
                // The result flag is handed to the main thread together with the activity.
                ThreadPools.postToMain(i_2(6, activity, shouldClearStorage))
            }
            19 -> {
                val host = op as LumaQSelroDexWebActivity
                host.applySystemBarStyle()
            }
            20 -> {
                val host = op as AnimalCoPreviewOverlayView
                host.refresh()
            }
            21 -> {
                val action = op as AnimationEndAction
                action.invoke()
            }
            22 -> {
                val host = op as CameraTimestampOverlayView
                host.invalidate()
                host.refreshTimestamp()
            }
            23 -> {
                val bv = op as BlurView
                CameraUtils.invalidateBlur(bv)
            }
            24 -> {
                val view = op as OnboardingHomeEmbeddedSampleCarouselView
                val syntheticValue = OnboardingHomeEmbeddedSampleCarouselView.typefaceRegular
                view.animateSwipe(0.0f, 1.0f, -1, 400L, true)
            }
            25 -> {
                val activity = op as FrameLayout
                ViewCompat.requestApplyInsets(activity)
            }
            26 -> {
                val view = op as RetroSparkleOverlayView
                view.invalidate()
            }
            27 -> {
                val controller = op as UpdatePopupController
                controller.dispose()
            }
            28 -> {
                val server = op as TunnelServer
                val closed = server.closed
                // Accepts loopback clients until closed is set. Each accepted client gets its own
                // connection to releaseServerHost on port 80 and two relay threads.
                while (!closed.get()) {
                    val clientSocket = try {
                        server.serverSocket.accept()
                    } catch (error: SocketException) {
                        if (!closed.get()) {
                            Logger.log(5, "InternalUpdateTcpTunnel", "acceptConnections: loopback listener failed.", error)
                        }
                        break
                    } catch (error: IOException) {
                        if (!closed.get()) {
                            Logger.log(5, "InternalUpdateTcpTunnel", "acceptConnections: failed to accept loopback client.", error)
                        }
                        break
                    }
                    // closed is checked again after every blocking step, since close can happen
                    // while accept or connect is waiting. A client that arrives after close is
                    // closed and the loop ends.
                    if (closed.get()) {
                        try {
                            clientSocket.close()
                        } catch (ignored: IOException) {
                        }
                        break
                    }
                    val releaseHost = server.releaseServerHost
                    val releaseSocket = Socket()
                    val connected = try {
                        clientSocket.tcpNoDelay = true
                        releaseSocket.tcpNoDelay = true
                        // The connect waits at most 3000 ms. Both sockets use tcpNoDelay so small
                        // relayed writes are sent without delay.
                        releaseSocket.connect(
                            InetSocketAddress(releaseHost, 80),
                            3000,
                        )
                        true
                    } catch (error: IOException) {
                        // On a failed connect both sockets are closed and the loop moves on to the
                        // next client instead of stopping.
                        try {
                            clientSocket.close()
                        } catch (ignored: IOException) {
                        }
                        try {
                            releaseSocket.close()
                        } catch (ignored: IOException) {
                        }
                        Logger.log(
                            5,
                            "InternalUpdateTcpTunnel",
                            "connectReleaseServer: failed, releaseServerHost=$releaseHost, releaseServerPort=80",
                            error,
                        )
                        false
                    }
                    if (!connected) {
                        continue
                    }
                    if (closed.get()) {
                        try {
                            clientSocket.close()
                        } catch (ignored: IOException) {
                        }
                        try {
                            releaseSocket.close()
                        } catch (ignored: IOException) {
                        }
                        continue
                    }

                    val connectionId = server.connectionCount.incrementAndGet()
                    val activeConnections = server.activeConnections
                    // The connection removes itself from activeConnections when it closes.
                    val onClose: (TunnelConnection) -> Unit = { closedConnection ->
                        activeConnections.remove(closedConnection)
                    }
                    val connection = TunnelConnection(connectionId, clientSocket, releaseSocket, onClose)
                    server.activeConnections.add(connection)
                    // Re-checking after the add covers a close that landed between the previous
                    // check and the add, so this connection is closed here instead of being left
                    // open.
                    if (closed.get()) {
                        connection.closeConnection(null, null)
                        continue
                    }
                    Logger.info("InternalUpdateTcpTunnel", "connectReleaseServer: connected, connectionId=$connectionId")
                    // One thread per direction: client bytes go to the release server, and its
                    // replies come back to the client.
                    connection.startRelayThread(clientSocket, releaseSocket, "client_to_server")
                    connection.startRelayThread(releaseSocket, clientSocket, "server_to_client")
                }
            }
            else -> {
                val view = op as AlbumScrubberView
                // The scrubber is hidden only when no drag is in progress; INVISIBLE keeps its
                // layout space.
                if (!view.dragging) {
                    view.scrubberState = ScrubberState.HIDDEN
                    view.visibility = View.INVISIBLE
                }
            }
        }
    }
}
