/*
 * Routes camera events, orientation changes and Activity Result callbacks back to
 * CameraCaptureActivity, with `kind` deciding which result type onActivityResult expects. An
 * orientation change is pushed to the overlays, the camera helper, the swipe controller's channel
 * and the mode-name feedback, and then a follow-up action is posted on the preview root. The
 * results cover several flows: camera permission (kind 2), with analytics, a denial count kept in
 * shared prefs, a home fallback flag and a retention dialog; photo permission (kind 3);
 * notification permission (kind 4); multi-image import (kind 5); prepared-selection lookup (kind
 * 6); and single-image imports (kind 7 and the default). The import paths share importSequence and
 * importInProgress on the activity to number imports and to allow only one single-image import at
 * a time.
 */
package app.camera3

import ai.ellalin.lumaq.CameraCaptureActivity
import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.diagnostics.ImageImportTask
import ai.ellalin.lumaq.diagnostics.PayloadSupplier
import ai.ellalin.lumaq.diagnostics.PermissionLogConfig
import ai.ellalin.lumaq.ui.widgets.CameraModeNameFeedbackView
import ai.ellalin.lumaq.ui.widgets.MainPagePreviewSwipeHintView
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import analytics.ImportResultHandler
import android.net.Uri
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import pelnerex.gallery.PreparedSelection
import pelnerex.gallery.PreparedSelectionCache
import app.util.Logger
import app.util.ThreadPools
import app.util.ToastUtils
import animal.collage.snapshot.CreativeEffectId
import events.CameraEventListener
import app.postcard.GeometryListener
import listeners.ScheduledHide
import modes.FadeOutCompletion
import app.prefs.SharedPrefsCache
import preview.FunctionRunnable
import app.push.PushBootstrap
import scheduling.MainThreadTask
import app.lumaq.support.LumaUtils
import diagnostics.Tracer
import java.util.ArrayList
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Only onActivityResult changes its behaviour with `kind`, and it casts `result` to the type that
 * kind expects, so a mismatched registration fails with ClassCastException.
 */
class CameraResultHandler(
    val activity: CameraCaptureActivity,
    val kind: Int
) : CameraEventListener, ActivityResultCallback<Any?>, GeometryListener {

    override fun onCameraEvent(event: CreativeEffectId) {
        if (kind != 9) {
            activity.handleCameraEvent(event)
        } else {
            activity.handleCameraEvent(event)
        }
    }

    /**
     * `orientation` is in degrees. Overlays and helpers that are null are skipped, and each
     * non-null one receives the same value.
     */
    override fun applyOrientation(orientation: Int) {
        activity.captureOverlayView.setOrientationDegrees(orientation)
        activity.postcardOverlayView?.setOrientationDegrees(orientation)
        activity.animalCoPreviewOverlayView?.setGuideOrientationDegrees(orientation)
        activity.cameraManagerHelper?.let { manager ->
            Logger.info(
                "CameraManagerHelper",
                "setOrientation: $orientation"
            )
            // The camera helper's orientation is updated after logging, and only when the helper
            // exists.
            manager.physicalOrientation = orientation
        }
        activity.poiController?.poiView?.setOrientationState(orientation)
        val swipeController = activity.overlayController
        if (swipeController != null) {
            swipeController.orientation = orientation
            MainPagePreviewSwipeHintView.updateOrientation(swipeController.swipeHint, orientation)
            // The swipe controller's stored orientation and hint are updated every time, but the
            // channel is sent a value only when the controller is ready. Any angle other than 90,
            // 180 or 270, such as 0 or 45, is sent as 1.
            if (swipeController.isReady) {
                // Rotation in degrees is sent as a 1-based quarter-turn index.
                swipeController.methodChannel?.putValueAsync(
                    "orientation",
                    when (orientation) {
                        90 -> 2
                        180 -> 3
                        270 -> 4
                        else -> 1
                    },
                    null
                )
            }
        }
        activity.mainSwipeHintView?.let { MainPagePreviewSwipeHintView.updateOrientation(it, orientation) }
        val feedback = activity.modeNameFeedback
        if (feedback != null) {
            val feedbackView = feedback.view as CameraModeNameFeedbackView
            // Bumping the generation and removing the pending hide stops earlier hide work from
            // this view. The new value is passed to scheduleHide or FadeOutCompletion.
            feedback.generation += 1L
            val pendingHide = feedback.pendingHide as ScheduledHide?
            if (pendingHide != null) {
                ThreadPools.removeMainCallbacks(pendingHide.runnable as MainThreadTask)
            }
            feedback.pendingHide = null
            // The end action is cleared before cancelling, so an earlier fade's completion cannot
            // run after this call.
            feedbackView.animate().withEndAction(null).cancel()
            val uiOrientation = orientation
            val generation = feedback.generation
            // Three cases. If feedback is disabled, the view is only rotated. If the name is not
            // currently visible, it is shown at once at full alpha and a hide is scheduled. If it
            // is visible, it fades out over 200 ms and FadeOutCompletion continues with the new
            // orientation.
            if (!feedback.enabled) {
                feedbackView.applyOrientation(uiOrientation)
            } else if (!((feedback.visibilityCheck as FeedbackVisibleCheck).invoke() as Boolean)) {
                feedbackView.nameView.text = feedback.name as CharSequence
                feedbackView.applyOrientation(uiOrientation)
                feedbackView.visibility = View.VISIBLE
                feedbackView.alpha = 1.0f
                feedback.scheduleHide(generation)
            } else {
                // Fade the current name out before showing it in the new orientation.
                val completion = FadeOutCompletion(feedback, generation, uiOrientation)
                feedbackView.animate().alpha(0.0f).setDuration(200L)
                    .withEndAction(FunctionRunnable(completion, 4)).start()
            }
        }
        // The preview action is posted only when the mode selector, preview root and template
        // overlay all exist. Posting queues it on the view's handler, so it runs after this method
        // returns.
        if (activity.modeSelector == null) return
        val snapshot = activity.previewRoot
        val overlay = activity.templateOverlay
        if (snapshot == null || overlay == null) return
        snapshot.post(CameraActionRunnable(activity, 26))
    }

    override fun onActivityResult(result: Any?) {
        var snapshotOpened: ActivityResult?
        var snapshotOpened2: String?
        var snapshotOpened3: ActivityResult?
        var snapshotOpened4: Map<*, *>?
        when (kind) {
            2 -> {
                snapshotOpened4 = result as Map<*, *>
                // If the activity has no round recorded, the stored denial count decides it: 0 or
                // less means round 1, and any earlier denial means round 2. For example, one
                // earlier denial makes this round 2.
                val source = activity.permissionRequestSource
                val cameraPermissionDenialCount = LumaUtils.getCameraPermissionDenialCount()
                val permissionRound = if (activity.permissionRound == 0) {
                    if (cameraPermissionDenialCount <= 0) 1 else 2
                } else {
                    activity.permissionRound
                }
                // The source is read first and then cleared, so the next permission request starts
                // without a stale source.
                activity.permissionRequestSource = null
                val authLabel = if (activity.hasCameraPermission()) "authorized" else "denied"
                // "first_entry" stays "first_entry", "permission_prompt" maps to "camera_guide",
                // and any other source, including null, maps to "shutter".
                val nextPage =
                    if ("first_entry" == source) "first_entry" else if (
                        "permission_prompt" == source
                    ) "camera_guide" else "shutter"
                Tracer.record(
                    PermissionLogConfig.config,
                    PayloadSupplier("camera", 0, authLabel, nextPage)
                )
                activity.reportPermissionFlow("result")
                val hasCameraPermission = activity.hasCameraPermission()
                val permissionGuide =
                    if (permissionRound == 1) {
                        if (hasCameraPermission) {
                            AnalyticsEvent.CAMERA_PERMISSION_AGREE_CLICK
                        } else {
                            AnalyticsEvent.CAMERA_PERMISSION_REJECT_CLICK
                        }
                    } else if (hasCameraPermission) {
                        AnalyticsEvent.ROUND2_PERMISSION_AGREE_CLICK
                    } else {
                        AnalyticsEvent.ROUND2_PERMISSION_REJECT_CLICK
                    }
                // Round 1 events carry a permission_type=camera property, while round 2 events are
                // tracked without properties.
                if (permissionRound == 1) {
                    AnalyticsTracker.trackWithProperties(
                        permissionGuide,
                        AnalyticsTracker.buildProperties("permission_type", "camera")
                    )
                } else {
                    AnalyticsTracker.track(permissionGuide)
                }
                // On grant, the home fallback flag is cleared and the denial count is reset to 0
                // with a commit. A failed commit is only logged. The camera is restored only when
                // the page is resumed and restore is allowed.
                if (hasCameraPermission) {
                    SharedPrefsCache.putBoolean(
                        "ai.lm.cam_view",
                        "camera_permission_home_fallback_active",
                        false
                    )
                    if (!SharedPrefsCache.putIntAndCommit(
                            0,
                            "ai.lm.cam_view",
                            "camera_permission_denial_count"
                        )
                    ) {
                        Logger.warn(
                            "CameraCaptureActivity",
                            "Camera permission grant state could not be persisted."
                        )
                    }
                    activity.onCameraPermissionGranted()
                    Logger.info(
                        "CameraCaptureActivity",
                        "Camera permission granted; restore camera if page is resumed."
                    )
                    if (activity.isPageResumed && activity.restoreAllowed) {
                        activity.restoreCamera(true)
                    }
                } else {
                    // On denial, the stored count becomes the smaller of the count plus one and 2,
                    // so it goes 0 to 1, then 1 to 2, and stays at 2 after that. The count is then
                    // read back to decide what follows.
                    if (!SharedPrefsCache.putIntAndCommit(
                            minOf(
                                LumaUtils.getCameraPermissionDenialCount() + 1,
                                2
                            ), "ai.lm.cam_view",
                            "camera_permission_denial_count"
                        )
                    ) {
                        Logger.warn(
                            "CameraCaptureActivity",
                            "Camera permission denial state could not be persisted. source=$source"
                        )
                    }
                    val denialCount = LumaUtils.getCameraPermissionDenialCount()
                    // From the second denial onward, the home fallback flag is set.
                    if (denialCount >= 2) {
                        SharedPrefsCache.putBoolean(
                            "ai.lm.cam_view",
                            "camera_permission_home_fallback_active",
                            true
                        )
                    }
                    Logger.warn(
                        "CameraCaptureActivity",
                        "Permissions denied. Updating permission entry source=$source"
                    )
                    activity.updatePermissionEntry("request_denied")
                    // The retention dialog appears only after the first denial. Its source keeps
                    // "shutter" and "first_entry", and maps anything else to "permission_prompt".
                    if (denialCount == 1) {
                        val retentionSource =
                            if ("shutter" == source) "shutter" else if ("first_entry" == source
                            ) "first_entry" else "permission_prompt"
                        AnalyticsTracker.track(AnalyticsEvent.CAMERA_AUTHORIZE_RETAIN_VIEW)
                        LumaUtils.showOptionsDialog(
                            activity,
                            activity.getString(R.string.camera_permission_retention_title),
                            activity.getString(R.string.camera_permission_retention_message),
                            activity.getString(R.string.camera_permission_retention_cancel),
                            activity.getString(R.string.camera_permission_retention_authorize),
                            CameraCaptureCallback(activity, 6),
                            androidx.compose.runtime.d_2(activity, retentionSource, 6)
                        )
                    }
                }
            }

            3 -> {
                val hasPhotoPermission = result as Boolean
                val authLabel = if (hasPhotoPermission) "authorized" else "denied"
                Tracer.record(
                    PermissionLogConfig.config,
                    PayloadSupplier("photo_add", 0, authLabel, "first_capture")
                )
                // The album permission gate is released whatever the outcome, and the pending
                // album action is taken and cleared before anything else happens.
                activity.albumPermissionGate.release()
                val pendingAction = activity.pendingAlbumAction
                activity.pendingAlbumAction = null
                activity.albumPermissionRequesting = false
                activity.refreshSaveState()
                // The save-to-album setting follows the result only when an action was waiting,
                // and that action runs only if permission was granted.
                if (pendingAction != null) {
                    LumaUtils.setSaveToAlbumEnabled(hasPhotoPermission)
                    if (hasPhotoPermission) {
                        pendingAction.run()
                    }
                }
            }

            4 -> {
                val notificationsEnabled = result as Boolean
                AnalyticsTracker.track(
                    if (notificationsEnabled)
                        AnalyticsEvent.PERMISSION_NOTICE_SYS_POP_AGREE
                    else
                        AnalyticsEvent.PERMISSION_NOTICE_SYS_POP_REJECT
                )
                activity.onNotificationPermissionHandled()
                // The pending trace is cleared before being finished or failed, and push bootstrap
                // runs whether permission was granted or not.
                val pendingRequest = activity.notificationTrace
                activity.notificationTrace = null
                if (pendingRequest != null) {
                    if (notificationsEnabled) {
                        pendingRequest.finish()
                    } else {
                        pendingRequest.fail("notification_permission_denied")
                    }
                }
                PushBootstrap.bootstrap(activity, true)
            }

            5 -> {
                snapshotOpened3 = result as ActivityResult
                // A resultCode of -1 is RESULT_OK. URIs are gathered from the first source that
                // yields any: first the string-list extra (skipping null or blank entries), then
                // clipData items, then the single data URI. For example, with no extra and three
                // clip items, three URIs are imported.
                if (snapshotOpened3.resultCode == -1 && snapshotOpened3.data != null) {
                    val activityResult = snapshotOpened3
                    val selectedUris = ArrayList<Uri>()
                    val selectedUriStrings = activityResult.data!!
                        .getStringArrayListExtra("ai.ellalin.lumaq.albumimport.EXTRA_SELECTED_URIS")
                    if (selectedUriStrings != null) {
                        for (uriString in selectedUriStrings) {
                            if (uriString != null && !uriString.trim { it <= ' ' }.isEmpty()) {
                                selectedUris.add(Uri.parse(uriString))
                            }
                        }
                    }
                    if (selectedUris.isEmpty()) {
                        val clipData = activityResult.data!!.clipData
                        if (clipData != null) {
                            for (i in 0 until clipData.itemCount) {
                                val uri = clipData.getItemAt(i).uri
                                if (uri != null) {
                                    selectedUris.add(uri)
                                }
                            }
                        }
                        if (selectedUris.isEmpty()) {
                            val singleData = activityResult.data!!.data
                            if (singleData != null) {
                                selectedUris.add(singleData)
                            }
                        }
                    }
                    if (!selectedUris.isEmpty()) {
                        // One import generation covers the whole batch. The mode comes from
                        // pendingImportMode if set, otherwise from the mode selector's options,
                        // which requires modeSelector to be non-null.
                        val importGeneration = activity.importSequence.incrementAndGet()
                        val payloadSuffix1 = activity.pendingImportMode
                        val payloadSuffix = payloadSuffix1 ?: activity.modeSelector!!.options
                        // total starts at the URI count and success at 0. Every per-URI task
                        // shares these counters, the selected list and the same error reference,
                        // so PhotoBatchTask instances see results from the whole batch.
                        val total = AtomicInteger(selectedUris.size)
                        val success = AtomicInteger(0)
                        val cancellationSignal = AtomicReference<Any?>()
                        for (uri in selectedUris) {
                            val onSuccess = DispatchRunnable(success, 0)
                            val onFinished = PhotoBatchTask(
                                activity,
                                total,
                                success,
                                selectedUris,
                                payloadSuffix,
                                cancellationSignal,
                                importGeneration
                            )
                            val importCallback = ImportResultHandler()
                            importCallback.activity = activity
                            importCallback.errorRef = cancellationSignal
                            importCallback.onSuccess = onSuccess
                            importCallback.onFinished = onFinished
                            // A new executor wrapping executeOnPool is created for each URI, and
                            // each URI's import runs as ImageImportTask kind 13.
                            val executor = Executor(ThreadPools::executeOnPool)
                            executor.execute(ImageImportTask(13, payloadSuffix, activity, uri, importCallback))
                        }
                    }
                }
            }

            6 -> {
                // The string is a key into PreparedSelectionCache, and the entry is removed as it
                // is read. A null key or a missing entry resets the pending selection and
                // refreshes the controls.
                snapshotOpened2 = result as String?
                if (snapshotOpened2 == null) {
                    activity.resetPendingSelection()
                    activity.refreshControls()
                } else {
                    val preparedSelection =
                        PreparedSelectionCache.selections.remove(snapshotOpened2) as PreparedSelection?
                    if (preparedSelection == null) {
                        activity.resetPendingSelection()
                        activity.refreshControls()
                    } else {
                        // Incrementing selectionGeneration makes any kind 0 ActivityTask built for
                        // the earlier generation drop its result, before preparation is cancelled
                        // and the new selection starts.
                        activity.selectionGeneration += 1L
                        activity.preparingSelection = false
                        activity.cancelSelectionPreparation()
                        activity.clearSelectionPreview()
                        activity.preparedSelection = preparedSelection
                        activity.startPreparedSelection()
                    }
                }
            }

            7 -> {
                snapshotOpened = result as ActivityResult
                // The pending raw import mode is consumed whether or not the picker returned an
                // image.
                val jpegImport = activity.pendingRawImportMode
                activity.pendingRawImportMode = null
                if (snapshotOpened.resultCode == -1 && snapshotOpened.data != null) {
                    val imageUri = snapshotOpened.data!!.data
                    if (imageUri != null) {
                        // Only one single-image import may run at a time. If importInProgress is
                        // already true, this request only shows a "processing" toast and nothing
                        // is imported.
                        if (!activity.importInProgress.compareAndSet(false, true)) {
                            ToastUtils.showToast(
                                activity,
                                activity.getString(R.string.capture_processing),
                                0
                            )
                        } else {
                            val importGeneration = activity.importSequence.incrementAndGet()
                            // The label is the mode's definition id plus "_import", or
                            // "raw_import" when no mode was pending. The import button is disabled
                            // before the work is queued as ImageImportTask kind 12.
                            val sourceLabel =
                                activity.registerImport(
                                    if (jpegImport != null) jpegImport.definition.id + "_import" else "raw_import"
                                )
                            val sourceButton = activity.importButton
                            sourceButton?.isEnabled = false
                            activity.refreshControls()
                            val importCallback = ImportResultCallback(activity, sourceLabel, importGeneration, 0)
                            ThreadPools.executeOnPool(
                                ImageImportTask(12, jpegImport, activity, imageUri, importCallback)
                            )
                        }
                    }
                }
            }

            else -> {
                snapshotOpened = result as ActivityResult
                // Same flow as kind 7 for JPEG: the pending JPEG mode is consumed, the label ends
                // in "_jpeg_import" or is "jpeg_import", and the work runs as ImageImportTask kind
                // 11 with callback variant 1.
                val jpegImport = activity.pendingJpegImportMode
                activity.pendingJpegImportMode = null
                if (snapshotOpened.resultCode == -1 && snapshotOpened.data != null) {
                    val imageUri = snapshotOpened.data!!.data
                    if (imageUri != null) {
                        if (!activity.importInProgress.compareAndSet(false, true)) {
                            ToastUtils.showToast(
                                activity,
                                activity.getString(R.string.capture_processing),
                                0
                            )
                        } else {
                            val importGeneration = activity.importSequence.incrementAndGet()
                            val sourceLabel =
                                activity.registerImport(
                                    if (jpegImport != null) jpegImport.definition.id + "_jpeg_import" else "jpeg_import"
                                )
                            val sourceButton = activity.importButton
                            sourceButton?.isEnabled = false
                            activity.refreshControls()
                            val importCallback = ImportResultCallback(activity, sourceLabel, importGeneration, 1)
                            ThreadPools.executeOnPool(
                                ImageImportTask(11, jpegImport, activity, imageUri, importCallback)
                            )
                        }
                    }
                }
            }
        }
    }
}
