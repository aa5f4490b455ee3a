/*
 * Routes one button click to one of many screen actions, chosen by the integer kind given at
 * construction. The two objects stored with the kind are cast to the types that branch expects, so
 * whoever creates the listener must pair each kind with matching objects or onClick throws a
 * ClassCastException. Branches cover album filter selection, closing dialogs or overlays and then
 * running a follow-up task, opening settings or web pages, forwarding album items to callbacks,
 * toggling the camera's more panel and applying a zoom preset.
 */
package com.google.android.material.snackbar

import ai.ellalin.lumaq.CameraCaptureActivity
import ai.ellalin.lumaq.CapturedImageListActivity
import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.ui.settings.LumaQSelroDexWebActivity
import ai.ellalin.lumaq.ui.settings.LumaQSettingsActivity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.album.PolaroidAlbumAdapter
import app.album2.AlbumInfo
import app.album2.PhotoAsset
import app.album2.SelectedThumbnailStrip
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.analytics.RelightMaterialQnnRunner
import app.camera.CameraPolicy
import app.camera.CaptureTask
import stats.FrameStats
import app.camera.SessionTask
import app.camera.Strings
import app.camera.creative.CleanupRunnable
import app.camera3.CameraActionRunnable
import app.camera3.CameraInteractionHandler
import app.camera3.FilterOption
import app.camera3.ZoomUpdateTask
import app.camera6.CameraViewHolder
import app.camera6.PanelPosition
import app.camera6.PanelState
import app.camera6.SettingValue
import zoom.SettingsEntry
import app.devicemodel.RelightSyncHelper
import app.filter.PolaroidRecord
import app.gallery.DelayedActionRunnable
import app.postcard.CameraModeBar
import app.ui.common.BackPressedCallback
import app.update.DispatchTask
import app.util.Logger
import app.util.ToastUtils

/**
 * One listener class serves every kind. The constructor stores its arguments untouched, and
 * onClick does all the type checking through casts.
 */
class a_2(first: Any, second: Any, kind: Int) : View.OnClickListener {
    /**
     * Selects the onClick branch. Values 1 to 13 have their own branches, and any other value
     * falls through to the zoom-preset branch.
     */
    @JvmField
    val a: Int = kind

    /**
     * First object; its type depends on a, for example an activity, a Dialog, a handler or a
     * function.
     */
    @JvmField
    val b_4: Any = first

    /**
     * Second object, usually the item, task or view that the first object acts on.
     */
    @JvmField
    val c: Any = second

    /**
     * Ignores its own kind parameter and stores 9, so a listener built from an adapter and a
     * record always takes the album-item branch.
     */
    constructor(adapter: PolaroidAlbumAdapter, record: PolaroidRecord, kind: Int) : this(adapter as Any, record as Any, 9)

    override fun onClick(view: View) {
        // Kinds 1 to 13 have their own branches. Any other value, including negatives, takes the
        // zoom-preset branch at the end.
        when (this.a) {
            1 -> {
                val activity = this.b_4 as CapturedImageListActivity
                val rawFilterKey = (this.c as FilterOption).key
                // Clicks made while a save is running are dropped, so the filter cannot change in
                // the middle of a save.
                if (!activity.saveActionInProgress) {
                    activity.selectedFilter = rawFilterKey
                    activity.applyRecords(null, true)
                    AnalyticsTracker.trackWithProperties(AnalyticsEvent.ALBUM_FILTER_SELECT_CLICK, AnalyticsTracker.buildProperties("filter_id", rawFilterKey))
                    activity.hideFilterOverlay()
                }
            }
            // Closes a modal: it detaches the modal's root view, removes its back-press callback,
            // then runs the caller's follow-up task.
            2 -> {
                val helper = this.b_4 as RelightSyncHelper
                val runnable = this.c as SessionTask
                val modalRoot = helper.store as FrameLayout
                val modalParent = modalRoot.parent
                val modalContainer = helper.holder as ViewGroup
                // The root is removed only while its parent is the expected container, so a root
                // that was already detached or moved is left alone.
                if (modalParent == modalContainer) {
                    modalContainer.removeView(modalRoot)
                }
                (helper.resource as BackPressedCallback).remove()
                runnable.run()
            }
            // Detaches the child frame from the parent frame, with no other cleanup.
            3 -> {
                val child = this.c as FrameLayout
                (this.b_4 as FrameLayout).removeView(child)
            }
            4 -> {
                val activity = this.b_4 as LumaQSettingsActivity
                val dialog = this.c as Dialog
                // The dialog is closed first, so it is gone even if the settings screen then fails
                // to open.
                dialog.dismiss()
                val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", activity.packageName, null))
                // Only ActivityNotFoundException is caught; it is logged and shown as a toast. Any
                // other exception from startActivity propagates out of onClick.
                try {
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Logger.log(5, "LumaQSettingsActivity", "openApplicationSettings failed", e)
                    ToastUtils.showToast(activity, activity.getString(R.string.common_open_failed), 0)
                }
            }
            5 -> {
                val activity = this.b_4 as LumaQSettingsActivity
                val runner = this.c as RelightMaterialQnnRunner
                // The config id, URL and title come from the runner's cancellationSignal, lock and
                // nativeLibraryDir fields, each cast to String; a non-String value in any of them
                // throws here.
                AnalyticsTracker.trackWithProperties(AnalyticsEvent.SLOT_ENTRY_CLICK, AnalyticsTracker.buildProperties("config_id", runner.cancellationSignal as String))
                val url = runner.lock as String
                val title = runner.nativeLibraryDir as String
                val intent = Intent(activity, LumaQSelroDexWebActivity::class.java)
                    .putExtra("extra_operation_position_url", url)
                    .putExtra("extra_operation_position_title", title)
                activity.startActivity(intent)
            }
            // Closes the dialog, then makes the mode bar's help view visible (0 is View.VISIBLE).
            6 -> {
                val dialog = this.b_4 as Dialog
                val modeBar = this.c as CameraModeBar
                dialog.dismiss()
                modeBar.helpView.setVisibility(0)
            }
            // Kinds 7 and 8 share one pattern: dismiss the dialog, then run the stored task on the
            // click thread.
            7 -> {
                val dialog = this.b_4 as Dialog
                val runnable = this.c as CleanupRunnable
                dialog.dismiss()
                runnable.run()
            }
            8 -> {
                val dialog = this.b_4 as Dialog
                val runnable = this.c as CameraActionRunnable
                dialog.dismiss()
                runnable.run()
            }
            9 -> {
                // The adapter's item listener opens or selects the record (TaggedCallbackAdapter
                // kind 22 in the album, 26 in recently deleted).
                val adapter = this.b_4 as PolaroidAlbumAdapter
                adapter.onItemClick?.invoke(this.c as PolaroidRecord, null)
            }
            // Hands the tapped photo to the strip's removal callback; the strip decides what
            // removal means.
            10 -> {
                val strip = this.b_4 as SelectedThumbnailStrip
                val photo = this.c as PhotoAsset
                strip.onRemove.invoke(photo)
            }
            // In kinds 11 and 12 the first object is the callback itself, and the cast to a
            // function type is unchecked.
            11 -> {
                val album = this.c as AlbumInfo
                val function = this.b_4 as Function1<AlbumInfo, Unit>
                function.invoke(album)
            }
            12 -> {
                val photo = this.c as PhotoAsset
                val function = this.b_4 as Function1<PhotoAsset, Unit>
                function.invoke(photo)
            }
            13 -> {
                val handler = this.b_4 as CameraInteractionHandler
                val button = (this.c as CameraViewHolder).moreButton
                val cameraActivity = handler.activity

                // Open popups are closed and the auto-hide timer is reset before the panel state
                // is read.
                cameraActivity.dismissPopups(true)
                cameraActivity.resetAutoHide()

                // The opening hook runs only when the panel starts out hidden.
                val panelMode = cameraActivity.morePanelController.stateHolder.b_4 as PanelState
                if (panelMode == PanelState.HIDDEN) {
                    cameraActivity.onBeforeMorePanelOpen()
                }

                // Toggle more panel on icon click
                val moreControls = cameraActivity.morePanelController
                val stateHolder = moreControls.stateHolder
                val panelRoot = moreControls.panelView
                // The state is read again after onBeforeMorePanelOpen. Any state other than HIDDEN
                // collapses the panel instead of opening it.
                if ((stateHolder.b_4 as PanelState) == PanelState.HIDDEN) {
                    val hostActivity = moreControls.activity
                    val sheet = moreControls.blurView
                    if (stateHolder.D() == PanelPosition.OPEN) {
                        moreControls.refreshItems()
                        val itemsAdapter = moreControls.adapter
                        if (itemsAdapter != null) {
                            itemsAdapter.notifyDataSetChanged()
                        }
                        panelRoot.clearAnimation()
                        panelRoot.bringToFront()
                        // Raises the panel above sibling views by 24 dp of elevation; at a density
                        // of 2.75 this is 66 px.
                        panelRoot.translationZ = hostActivity.resources.displayMetrics.density * 24.0f
                        panelRoot.visibility = 0
                        panelRoot.alpha = 1.0f
                        if (sheet != null) {
                            sheet.animate().cancel()
                            sheet.clearAnimation()
                            sheet.bringToFront()
                            // The sheet is given a fixed height of 260 dp, converted to pixels by
                            // dpToPx.
                            val sheetHeight = moreControls.dpToPx(260)
                            // Keep the sheet clear of system bars and display cutouts
                            val rootWindowInsets = ViewCompat.getRootWindowInsets(panelRoot)
                            val insets = if (rootWindowInsets == null) {
                                Insets.NONE
                            } else {
                                rootWindowInsets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
                            }
                            // Full width, fixed height, pinned to the bottom (80 is
                            // Gravity.BOTTOM), with side margins equal to the left and right
                            // insets of the system bars and cutout.
                            val params = FrameLayout.LayoutParams(-1, sheetHeight)
                            params.gravity = 80
                            params.leftMargin = insets.left
                            params.rightMargin = insets.right
                            sheet.layoutParams = params
                            val outside = hostActivity.findViewById<View>(R.id.more_panel_outside)
                            if (outside != null) {
                                // The outside area fills everything above the sheet: its bottom
                                // margin equals the sheet height, so it never covers the sheet.
                                val outsideParams = FrameLayout.LayoutParams(-1, -1)
                                outsideParams.leftMargin = insets.left
                                outsideParams.rightMargin = insets.right
                                outsideParams.bottomMargin = sheetHeight
                                outside.layoutParams = outsideParams
                                // A tap there closes the panel (ControlClickListener 2).
                                outside.visibility = 0
                            }
                            moreControls.applyInsets()
                            // Start off-screen below, then slide in
                            sheet.translationY = (if (sheet.layoutParams != null) sheet.layoutParams.height else moreControls.dpToPx(260)).toFloat()
                            sheet.visibility = 0
                            sheet.alpha = 1.0f
                            sheet.scaleX = 1.0f
                            sheet.scaleY = 1.0f
                            sheet.invalidate()
                            // The slide-in starts in a posted runnable, so it runs after the new
                            // layout params and translation have been applied.
                            sheet.post(DelayedActionRunnable(moreControls, 3))
                        } else if ((stateHolder.b_4 as PanelState) == PanelState.OPENING) {
                            stateHolder.b_4 = PanelState.OPEN
                        }
                        // Logged whenever the more panel takes its open path, whether or not a
                        // sheet view exists.
                        AnalyticsTracker.track(AnalyticsEvent.MORE_PANEL_ENTRY_CLICK)
                    }
                } else {
                    // A panel that is opening, open or in any other non-hidden state is collapsed.
                    moreControls.collapsePanel()
                }
            }
            else -> {
                // Zoom-preset branch. It is reached by any kind outside 1 to 13.
                val drawable = this.b_4 as CameraInteractionHandler
                val settingValue = this.c as SettingValue
                val ultraWideEnabled = settingValue.enabled
                // An enabled setting value only shows a toast; the zoom is not changed.
                if (ultraWideEnabled) {
                    val activity = drawable.activity
                    // The flag is set before the toast and is never cleared here, so only the
                    // first such click shows the toast.
                    if (!CameraCaptureActivity.ultraWideToastShown) {
                        CameraCaptureActivity.ultraWideToastShown = true
                        ToastUtils.showToast(activity, activity.getString(R.string.toast_raw_ultra_wide_unavailable), 0)
                    }
                } else {
                    // Float.compare is non-zero whenever the two zooms differ, for example current
                    // 1.0 and target 2.0. Repeating the preset already in use sends no change
                    // notice.
                    if (java.lang.Float.compare(drawable.activity.cameraManager.zoomState.zoom, settingValue.value) != 0) {
                        drawable.activity.notifyZoomChange("zoom_preset_changed")
                    }
                    AnalyticsTracker.trackWithProperties(AnalyticsEvent.ZOOM_SELECT_CLICK, AnalyticsTracker.buildProperties("zoom_scale", settingValue.value))
                    // The focal-length button label is updated only when CameraPolicy.isHuawei()
                    // returns false.
                    if (!CameraPolicy.isHuawei()) {
                        val viewHolder = drawable.activity.viewHolder
                        if (viewHolder != null) {
                            viewHolder.focalButtonValue.setText(settingValue.label)
                        }
                    }
                    val activity = drawable.activity
                    val camera = activity.cameraManager
                    // Decide whether the new zoom needs a physical lens switch
                    var shouldUseOverlay = false
                    // With no camera list for the current facing, the overlay route is never
                    // tested.
                    val yuvCapabilities = if (camera.frontFacing) camera.frontCameras else camera.backCameras
                    if (yuvCapabilities != null) {
                        // A route of type 4 on its own forces the physical-switch path.
                        shouldUseOverlay = app.routing.ZoomRouter.resolve(camera.buildCaptureParams(3, settingValue.value, false, false)).type == 4
                    }
                    var physicalSwitch = false
                    if (shouldUseOverlay) {
                        physicalSwitch = true
                    } else {
                        // Otherwise the lens for the current zoom is compared with the lens for
                        // the target zoom.
                        val oldProfile = activity.lensForZoom(activity.currentZoom)
                        val newProfile = activity.lensForZoom(settingValue.value)
                        // If either zoom has no lens profile, physicalSwitch stays false and the
                        // zoom is set directly.
                        if (oldProfile != null && newProfile != null) {
                            val sValue = oldProfile.unit
                            val sValue2 = newProfile.unit
                            physicalSwitch = sValue != sValue2
                            val fromZoom = activity.currentZoom
                            val toZoom = settingValue.value
                            val sb = StringBuilder("ZOOM_INFER transition; currentZoom=")
                            Strings.appendFloatPair(sb, fromZoom, "; targetZoom=", toZoom, "; currentKey=")
                            Strings.appendStrings(sb, sValue, "; targetKey=", sValue2, "; physicalSwitch=")
                            Strings.logAppendBool(sb, physicalSwitch, "CameraCaptureActivity")
                        }
                    }
                    // A switch goes through the overlay flow. Without a switch, setZoom is called
                    // at once, in the final else.
                    if (physicalSwitch) {
                        val zoomActivity = drawable.activity
                        val targetZoom = settingValue.value
                        // When CameraPolicy.isHuawei() returns true, the zoom is set synchronously
                        // with the in-progress flag shown in the UI.
                        if (CameraPolicy.isHuawei()) {
                            zoomActivity.zoomSwitchInProgress = true
                            zoomActivity.updateZoomUi()
                            // The finally block clears the flag and refreshes the UI even if
                            // setZoom throws.
                            try {
                                zoomActivity.cameraManager.setZoom(targetZoom)
                            } finally {
                                zoomActivity.zoomSwitchInProgress = false
                                zoomActivity.updateZoomUi()
                            }
                            // Without an overlay this path only sets the zoom. With one, a cleanup
                            // task is queued behind the overlay.
                            val overlay = zoomActivity.zoomOverlay
                            if (overlay != null) {
                                val task = DispatchTask(overlay, CleanupRunnable(4), 9)
                                // A negative result from show makes the task run at once, so the
                                // task runs either through the overlay or right here.
                                if (overlay.show(false, true, 2, task, null) < 0) {
                                    task.run()
                                }
                            }
                        } else if (zoomActivity.zoomOverlay == null) {
                            // No overlay is available, so the zoom is set directly without any
                            // transition.
                            zoomActivity.cameraManager.setZoom(targetZoom)
                        } else {
                            val zoomCamera = zoomActivity.cameraManager
                            val cameraHandler = zoomCamera.cameraHandler
                            // Arm a logical zoom preview when the route allows it
                            var logicalPreviewArmed = false
                            // Arming needs calibration, back cameras, a second capture session and
                            // a camera handler; if any of them is missing, logicalPreviewArmed
                            // stays false.
                            if (zoomCamera.isCalibrationReady() && zoomCamera.backCameras != null && zoomCamera.captureSession2 != null && cameraHandler != null) {
                                val params = zoomCamera.buildCaptureParams(3, targetZoom, false, false)
                                val route = app.routing.ZoomRouter.resolve(params)
                                // Only a type 3 route whose fallback entry has type 5 can arm the
                                // preview.
                                if (route.type == 3) {
                                    val fallback = route.route() as SettingsEntry?
                                    if (fallback != null && fallback.type == 5) {
                                        val tracker = zoomCamera.afTracker
                                        val sessionId = zoomCamera.sessionGeneration
                                        val uptimeMillis = SystemClock.uptimeMillis()
                                        // The tracker is updated under its own lock, and the block
                                        // returns 0 when nothing was armed.
                                        val token = synchronized(tracker) {
                                            val wasArmed = tracker.locked
                                            tracker.reset()
                                            var armedToken = 0
                                            // To arm, the session generation must match, a last
                                            // key must exist, and the target must be finite and
                                            // positive. The tracker must also be locked already or
                                            // the target must differ from focusDistance by at
                                            // least 0.001: 2.0005 against 2.0 is skipped unless
                                            // locked.
                                            if (sessionId == tracker.lastFocusId && tracker.lastKey != null && targetZoom.isFinite()
                                                && !(targetZoom <= 0.0f) && (wasArmed || !(Math.abs(tracker.focusDistance - targetZoom) < 0.001f))) {
                                                // Keys are looked up by the target times 1000,
                                                // rounded: a target of 2.5 looks up 2500. The key
                                                // must also differ from lastKey unless the tracker
                                                // was already locked.
                                                val key = tracker.map.get(Math.round(1000.0f * targetZoom)) as String?
                                                if (key != null && (wasArmed || tracker.lastKey != key)) {
                                                    tracker.manualSettings = app.camera.FrameResultTracker()
                                                    tracker.targetDistance = targetZoom
                                                    tracker.pendingKey = key
                                                    tracker.locked = true
                                                    // The lock expires 500 ms from now, matching the 500
                                                    // ms delay on the CaptureTask posted below.
                                                    tracker.lockedAt = uptimeMillis + 500L
                                                    armedToken = tracker.version
                                                }
                                            }
                                            armedToken
                                        }
                                        // A non-zero token means arming succeeded, and the same
                                        // token is handed to the delayed CaptureTask.
                                        if (token != 0) {
                                            Logger.info("CameraManagerHelper", "logicalZoomPreview: armed, token=$token")
                                            cameraHandler.postDelayed(CaptureTask(zoomCamera, token, 3), 500L)
                                            logicalPreviewArmed = true
                                        }
                                    }
                                }
                            }
                            // The zoom is applied now if the camera manager allows it or a logical
                            // preview was armed. Otherwise applyNow is false and the zoom is left
                            // to ZoomUpdateTask.
                            val applyNow = zoomActivity.cameraManager.shouldApplyZoomNow() || logicalPreviewArmed
                            if (applyNow) {
                                zoomActivity.cameraManager.setZoom(targetZoom)
                            }
                            val overlay = zoomActivity.zoomOverlay
                            val update = ZoomUpdateTask(zoomActivity, applyNow, targetZoom)
                            // The !! depends on the earlier else-if, which sent a null zoomOverlay
                            // to the direct setZoom path.
                            val task = DispatchTask(overlay!!, update, 9)
                            if (overlay.show(false, true, 2, task, null) < 0) {
                                task.run()
                            }
                        }
                    } else {
                        // Both lenses map to the same unit, so the zoom is set directly with no
                        // overlay.
                        drawable.activity.cameraManager.setZoom(settingValue.value)
                    }
                }
            }
        }
    }
}
