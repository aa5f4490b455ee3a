/*
 * Runs one of the capture activity's deferred actions, chosen by actionId, when it is posted to a
 * handler, a view or the UI thread. Each branch reads and writes shared fields on
 * CameraCaptureActivity, such as sequence, busy, pendingCapture and the selection state. The
 * branches coordinate through that object, not through return values. Some branches chain to
 * others by building new CameraActionRunnable instances: 21 and 22 hand 0 and 1 to the UI thread,
 * 24 runs 1 inline, and 11 posts 28. Id 28 lands in the else branch, as does any id outside 0 to
 * 27.
 */
package app.camera3

import ai.ellalin.lumaq.CameraCaptureActivity
import ai.ellalin.lumaq.R
import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import animal.collage.snapshot.CreativeEffectId
import pelnerex.gallery.PelneRexEvents
import pelnerex.gallery.PelneRexIdentity
import pelnerex.gallery.PlayMaterial
import pelnerex.gallery.PreparedSelection
import pelnerex.gallery.PreparedSelectionCache
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.lumaq.support.LumaUtils
import app.onboarding.EventAttributeSupplier
import app.postcard.DisplayScaleLayout
import app.prefs2.PreferenceStore
import app.push.PushBootstrap
import app.util.Logger
import diagnostics.Tracer
import kotlin.math.abs

/**
 * Holds only the target activity and the action id, and every effect of run lands on fields and
 * methods of that activity.
 */
class CameraActionRunnable(@JvmField val activity: CameraCaptureActivity, @JvmField val actionId: Int) : Runnable {

    override fun run() {
        // Reused as a scratch flag: in action 0 it holds whether capture was idle, and in action 4
        // it holds the consumed pendingCapture value.
        var captureIdle: Boolean
        when (actionId) {
            0 -> {
                // pendingReset is cleared first, so a second queued copy of action 0 does nothing
                // until the flag is set again.
                if (activity.pendingReset) {
                    activity.pendingReset = false
                    // Read before stopPreviewSession so it reflects the capture state from before
                    // the stop.
                    captureIdle = activity.isCaptureIdle()
                    activity.stopPreviewSession()
                    // Vision tracking and analysis frame delivery are switched off only when
                    // capture was not idle and vision had started, and clearing visionStarted
                    // keeps this from repeating.
                    if (!captureIdle && activity.visionStarted) {
                        activity.visionStarted = false
                        activity.visionTracker?.reset()
                        activity.cameraController.setCameraAnalysisFrameDelivery(false)
                    }
                }
            }

            1 -> {
                val mgr = activity.creativeManager
                // Nothing happens when there is no creative manager or the activity is exiting.
                if (mgr != null && !activity.exiting.get()) {
                    // Without an active session, sequence is bumped and the per-session state is
                    // wiped before activation, including the pending selection and the shared
                    // PreparedSelectionCache entry.
                    if (!activity.hasActiveSession()) {
                        activity.sequence++
                        activity.busy = false
                        activity.resetCaptureState()
                        activity.clearPreviewState()
                        activity.pendingSelection = null
                        PreparedSelectionCache.current = null
                    }
                    // Each activation gets a fresh value from nextEpoch.
                    mgr.activate(
                        CreativeEffectId.ANIMAL_CO_PHOTO,
                        CameraCaptureActivity.nextEpoch()
                    )
                    activity.updatePreview()
                    // A capture timeout is scheduled after every activation in this branch.
                    activity.scheduleCaptureTimeout()
                }
            }

            2 -> activity.setMode(0)
            3 -> {
                // Marks a capture as pending only when one is queued and has a target; action 4
                // reads and clears this flag.
                if (activity.captureQueued && activity.captureTarget != null) {
                    activity.pendingCapture = true
                }
            }

            4 -> {
                activity.lastShutterNanos = -1L
                // pendingCapture is consumed here: its value is kept for startCapture and the flag
                // is reset, so a later restore does not reuse it.
                captureIdle = activity.pendingCapture
                activity.pendingCapture = false
                activity.startCapture(activity.pendingBurst, false, captureIdle)
                // Before the preview is ready the mode is re-applied from exposureIndex; once it
                // is ready, only the preview UI is shown.
                if (!activity.previewReady) {
                    activity.setMode(activity.exposureIndex)
                } else {
                    activity.showPreviewUi()
                }
                activity.updateZoomUi()
                val controller = activity.cameraController
                // Mode 1 or a locked controller falls back to auto white balance
                if (activity.whiteBalanceMode != 1 && !controller.aeLocked3) {
                    // In mode 0 the tint snaps to 0 when the temperature is within 50 K of 5500.
                    // For example, 5530 gives a gap of 30, so tint becomes 0, while 5600 gives 100
                    // and keeps the stored tint. Other manual modes leave the tint untouched.
                    if (activity.whiteBalanceMode == 0) {
                        activity.whiteBalanceTint = if (abs(activity.whiteBalanceKelvin - 5500) <= 50) {
                            0
                        } else {
                            activity.whiteBalanceTint
                        }
                    }
                    // Applies the stored temperature and tint and passes along the controller's
                    // current awbLocked flag; the false and true given to syncWhiteBalance
                    // separate this manual path from the auto path below.
                    controller.setManualWhiteBalance(
                        activity.whiteBalanceKelvin,
                        activity.whiteBalanceTint,
                        controller.awbLocked,
                        "session_restore"
                    )
                    activity.syncWhiteBalance(false)
                } else {
                    controller.enableAutoWhiteBalance()
                    activity.syncWhiteBalance(true)
                }
                // Flash sync and the restore callback run after either white balance path.
                activity.syncFlashState()
                activity.onSessionRestored()
            }

            5 -> {
                // Clears the exposure HUD reference before reporting the end of the drag.
                activity.exposureHud = null
                val controller = activity.cameraController
                // The step falls back to 1.0 when there is no controller, so the reported value is
                // then the raw index. With index 3 and step 0.5, it reports 1.5.
                val stepSize = controller?.exposureCompensationStep ?: 1.0f
                AnalyticsTracker.trackWithProperties(
                    AnalyticsEvent.EXPOSURE_SLIDER_DRAG_END,
                    AnalyticsTracker.buildProperties(
                        "exposure_value",
                        activity.exposureIndex.toFloat() * stepSize
                    )
                )
            }

            6 -> {
                activity.prepareCapture()
                activity.restoreUi()
            }

            7 -> activity.showHints()
            8 -> activity.releaseCamera()
            9 -> activity.updatePreview()
            10 -> {
                // Removing the queued hide callback and cancelling the running animation before
                // hiding keeps either from acting on the overlay after it is gone.
                activity.mainHandler.removeCallbacks(activity.hideRunnable)
                activity.overlayView?.let {
                    it.animate().cancel()
                    it.visibility = View.GONE
                }
            }

            11 -> {
                // The agree tap is logged before the version and permission check, so it is
                // counted on both paths.
                AnalyticsTracker.track(AnalyticsEvent.PERMISSION_NOTICE_CUSTOM_POP_AGREE)
                // The custom overlay is built only on API 33 and above when notification
                // permission is not yet granted; otherwise push setup runs at once.
                if (Build.VERSION.SDK_INT >= 33 &&
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                ) {
                    activity.hidePermissionCards()
                    // The overlay is added on top of the activity's content view and fills it.
                    val decorView = activity.findViewById<ViewGroup>(android.R.id.content)
                    val overlay = DisplayScaleLayout(activity)
                    // A clickable, focusable view consumes touches, so taps on the scrim do not
                    // reach the camera views under it.
                    overlay.isClickable = true
                    overlay.isFocusable = true
                    overlay.setBackgroundColor(
                        ContextCompat.getColor(activity, R.color.notification_permission_scrim)
                    )
                    val card = LinearLayout(activity)
                    card.orientation = LinearLayout.VERTICAL
                    card.setPadding(
                        DisplayScaleLayout.dpToPx(activity, 18),
                        DisplayScaleLayout.dpToPx(activity, 14),
                        DisplayScaleLayout.dpToPx(activity, 18),
                        DisplayScaleLayout.dpToPx(activity, 16)
                    )
                    val cardBg = GradientDrawable()
                    cardBg.setColor(
                        ContextCompat.getColor(activity, R.color.notification_permission_rationale_card)
                    )
                    cardBg.cornerRadius = DisplayScaleLayout.dpToPx(activity, 14).toFloat()
                    card.background = cardBg
                    val title = TextView(activity)
                    title.setText(R.string.notification_permission_system_title)
                    title.setTextColor(Color.rgb(26, 26, 26))
                    // Text sizes and line spacing scale with screen width, while padding, margins
                    // and corner radius use dp.
                    title.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        DisplayScaleLayout.scaleByScreenWidth(
                            activity,
                            16
                        ).toFloat()
                    )
                    title.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    title.textScaleX = 0.96f
                    title.gravity = Gravity.CENTER
                    title.includeFontPadding = false
                    title.maxLines = 1
                    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the title spans the card
                    // width and takes the height of its text.
                    card.addView(title, LinearLayout.LayoutParams(-1, -2))
                    val body = TextView(activity)
                    body.setText(R.string.notification_permission_system_message)
                    body.setTextColor(Color.rgb(89, 89, 89))
                    body.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        DisplayScaleLayout.scaleByScreenWidth(
                            activity,
                            15
                        ).toFloat()
                    )
                    body.gravity = Gravity.START
                    body.includeFontPadding = false
                    body.setLineSpacing(
                        DisplayScaleLayout.scaleByScreenWidth(
                            activity,
                            5
                        ).toFloat(),
                        1.0f
                    )
                    val bodyParams = LinearLayout.LayoutParams(-1, -2)
                    bodyParams.topMargin = DisplayScaleLayout.dpToPx(activity, 6)
                    card.addView(body, bodyParams)
                    val cardParams = FrameLayout.LayoutParams(-1, -2, Gravity.TOP)
                    val sidePadding = DisplayScaleLayout.dpToPx(activity, 12)
                    cardParams.leftMargin = sidePadding
                    cardParams.rightMargin = sidePadding
                    // The status bar height comes from the platform dimension resource. If the
                    // lookup returns 0, the height counts as 0 and the card sits 54 dp from the
                    // top.
                    val statusBarId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
                    val statusBarHeight = if (statusBarId > 0) activity.resources.getDimensionPixelSize(statusBarId) else 0
                    cardParams.topMargin = DisplayScaleLayout.dpToPx(
                        activity,
                        54
                    ) + statusBarHeight
                    overlay.addView(card, cardParams)
                    decorView.addView(overlay, ViewGroup.LayoutParams(-1, -1))
                    activity.notificationOverlay = overlay
                    // The trace is stored on the activity so the else branch can fail it if
                    // launching the request throws.
                    activity.notificationTrace = Tracer.beginWithAttributes(PushBootstrap.permissionRequestEvent, EventAttributeSupplier(9))
                    // Action 28 launches the system notification permission request
                    activity.notificationOverlay.post(
                        CameraActionRunnable(activity, 28)
                    )
                } else {
                    // With permission already granted, or below API 33, push setup runs directly.
                    PushBootstrap.bootstrap(activity, true)
                }
            }

            12 -> {
                activity.applyRecordingMode()
                activity.refreshModeUi()
            }

            13 -> activity.dismissModeSheet()
            14 -> Logger.info(
                "CameraCaptureActivity",
                "takePicture: full-size system-album export released."
            ).also {
                // The info line is written every time, but the event is logged only once no
                // deferred exports remain.
                if (activity.deferredExports.size == 0) {
                    activity.logEvent("deferred_full_size_export_released")
                }
            }

            15 -> {
                // A failed save of the handled flag only logs a warning, and the storage
                // permission request still launches.
                if (!LumaUtils.setAlbumPermissionHandled(true)) {
                    Logger.warn(
                        "CameraCaptureActivity",
                        "Album permission request state could not be persisted."
                    )
                }
                activity.storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }

            16 -> activity.retryCapture()
            17 -> activity.applyRecordingMode()
            18 -> activity.finishAfterPermission()
            19 -> activity.abortCapture("fail_safe_timeout")
            20 -> {
                // Switches to the next material of the frozen selection's theme. The guards
                // require an active preview and session, a strategy, no switch already running and
                // no exit in progress.
                var activeSelection: PreparedSelection? = null
                val strategy = activity.creativeStrategy
                if (activity.previewActive && activity.hasActiveSession() && strategy != null && !activity.busy && !activity.exiting.get()) {
                    val result = strategy.freezeResult
                    // freezeResult counts only while the strategy is active.
                    if (strategy.active) activeSelection = result
                    if (activeSelection != null) {
                        AnalyticsTracker.trackWithProperties(
                            AnalyticsEvent.CREATIVE_MATERIAL_SWITCH_CLICK,
                            AnalyticsTracker.buildProperties(
                                "effect_id",
                                "animal"
                            )
                        )
                        // selection2 reads the same freezeResult again under the same active
                        // check.
                        var selection2: PreparedSelection? = strategy.freezeResult
                        if (!strategy.active) selection2 = null
                        var nextMaterial: PlayMaterial? = null
                        if (selection2 != null) {
                            val materials = selection2.themeMaterials
                            if (materials.isNotEmpty()) {
                                // Pick the material after the current one, wrapping around
                                var index = -1
                                var row = 0
                                for (item in materials) {
                                    if (item.id == selection2.identity.materialId) {
                                        index = row
                                        break
                                    }
                                    row++
                                }
                                // If the current material id is not in the list, index stays -1
                                // and nothing is switched. With three materials and the current
                                // one at index 2, (2 + 1) % 3 gives 0, which wraps to the first
                                // material.
                                if (index >= 0) {
                                    nextMaterial = materials[(index + 1) % materials.size]
                                }
                            }
                        }
                        // A single-material list wraps back to the current id, which this check
                        // rejects, so no switch starts.
                        if (nextMaterial != null && nextMaterial!!.id != activeSelection.identity.materialId) {
                            val span = activity.traceSpan
                            // Any running switch trace is cancelled before a new one begins.
                            span?.cancel()
                            activity.traceSpan = Tracer.begin(PelneRexEvents.switchEvent)
                            // busy is set before the task is queued, so further taps fail the
                            // !busy guard above until busy is reset.
                            activity.busy = true
                            activity.sequence++
                            val source = activity.sequence
                            val identity = activeSelection.identity
                            val switched = PelneRexIdentity(
                                identity.playId,
                                identity.categoryId,
                                identity.themeId,
                                nextMaterial!!.id
                            )
                            // The new identity keeps the play, category and theme ids and replaces
                            // only the material id. The work runs on the activity's executor
                            // rather than inside this call.
                            activity.executor.execute(DeferredTask(activity, switched, nextMaterial!!, source, activeSelection))
                        }
                    }
                }
            }

            // Actions 21 and 22 hand actions 0 and 1 to the UI thread.
            21 -> activity.runOnUiThread(CameraActionRunnable(activity, 0))
            22 -> activity.runOnUiThread(CameraActionRunnable(activity, 1))
            23 -> {
                val pipeline = activity.previewPipeline
                // Only a pipeline that is not running is touched. Its pending start is cancelled,
                // and it is torn down only if it has a landmarker or is still warming up.
                if (pipeline != null && !pipeline.running) {
                    pipeline.pendingStart = false
                    if (pipeline.landmarker != null || pipeline.warmingUp) {
                        pipeline.teardown(true)
                    }
                }
            }

            24 -> {
                // Action 1 starts (or renews) the animal's creative session first.
                CameraActionRunnable(activity, 1).run()
                // Checked after action 1 has run, because that call can start a session. The
                // activity must also be neither finishing nor destroyed.
                if (activity.hasActiveSession() && activity.previewActive && !activity.exiting.get() && !activity.isFinishing && !activity.isDestroyed) {
                    activity.sequence++
                    activity.busy = false
                    activity.resetCaptureState()
                    activity.clearPreviewState()
                    // Per-session state is reset and the capture loader is cancelled before the
                    // picker opens.
                    activity.captureLoader.cancel()
                    val strategy = activity.creativeStrategy
                    var selection: PreparedSelection? = null
                    if (strategy != null) {
                        val r = strategy.freezeResult
                        if (strategy.active) selection = r
                    }
                    var identity: PelneRexIdentity? = null
                    // The category comes from the active frozen selection if there is one, or else
                    // from the last selection saved in PreferenceStore. If both are missing, the
                    // picker receives null.
                    if (selection != null) {
                        identity = selection.identity
                    } else {
                        identity = PreferenceStore.forLastSelection(activity).loadSelection()
                    }
                    activity.pickerLauncher.launch(identity?.categoryId)
                }
            }

            25 -> activity.refreshModeUi()
            26 -> {
                val sheet = activity.modeSheet
                val importAngle = activity.importButton.rotation
                val switchAngle = activity.switchButton.rotation
                // Copies the current rotation of the import and switch buttons onto the matching
                // panel views; a missing blur view or tag skips that view.
                sheet.blurView?.findViewWithTag<View>("camera_mode_panel_import")?.rotation = importAngle
                sheet.blurView?.findViewWithTag<View>("camera_mode_panel_switch")?.rotation = switchAngle
            }

            27 -> activity.updateGridState(false)
            else -> {
                // Reached for action 28 and for any other id outside 0 to 27.
                try {
                    AnalyticsTracker.track(AnalyticsEvent.PERMISSION_NOTICE_SYS_POP_SHOW)
                    activity.notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } catch (e: RuntimeException) {
                    activity.hidePermissionCards()
                    val trace = activity.notificationTrace
                    activity.notificationTrace = null
                    trace?.fail("notification_permission_request_failed")
                }
            }
        }
    }
}
