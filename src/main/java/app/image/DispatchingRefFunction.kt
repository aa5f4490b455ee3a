/*
 * Turns one-argument calls from many callers into actions, using a single function-reference type
 * whose integer kind selects what invoke does with the argument and the bound receiver. The
 * receiver is fixed at construction and cast to the type that kind expects: a bitmap renderer, a
 * record store, an image cache, a JSON array, a pager, a thumbnail bar, or one of three
 * activities. The name and signature handed to the base class only describe the reference, because
 * invoke reads nothing but kind, receiver and the argument. The companion builds instances either
 * around fixed singletons or around a ThumbnailBar that the caller supplies. The largest branch
 * reads JSON messages from the relight editor and updates the activity's flags, analytics
 * snapshot, reports and view state to match.
 */
package app.image

import ai.ellalin.lumaq.CapturedImageListActivity
import ai.ellalin.lumaq.PolaroidPhotoPreviewActivity
import ai.ellalin.lumaq.PolaroidRelightActivity
import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.diagnostics.EventAttributesSupplier
import ai.ellalin.lumaq.diagnostics.TaggedRunnable
import android.graphics.Bitmap
import android.os.SystemClock
import app.abtest.ABTestOverrides
import app.abtest.ExperimentDefinition
import app.album2.normalizeDegrees
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.camera.Strings
import app.camera3.RelightCallback
import app.devicemodel.DeviceNames
import app.filter.PolaroidImageSelection
import app.filter.PolaroidRecordStore
import app.gesture.PhotoPagerView
import app.gesture.ThumbnailBar
import app.gesture.ViewMode
import app.postcard.CollageCapture
import app.postcard.PostcardConfig
import app.prefs.SharedPrefsCache
import app.relight.RelightAnalyticsSnapshot
import app.relight.RelightInputCache
import app.relight.ModelStore
import app.relight.RelightPrefs
import app.render.JpegProcessor
import app.util.Logger
import app.util.ThreadPools
import app.util.ToastUtils
import abtest.AbTestAssignments
import diagnostics.Tracer
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference shared by many call sites; [kind] selects which target is invoked.
 */
class DispatchingRefFunction(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    val kind: Int,
) : FunctionReferenceImpl(
    arity,
    receiver,
    owner,
    name,
    signature,
    flags,
),
    Function1<Any?, Any?> {

    /**
     * Each branch casts p1, and receiver where it is used, to the type that kind expects, so a
     * mismatched argument fails with ClassCastException. Branches that exist only for their side
     * effects return Unit, and any kind above 28 falls through to the list-membership check at the
     * end.
     */
    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> {
            val bitmap = p1 as Bitmap
            // Encode as JPEG; any runtime failure or OOM is reported as "encode_failed".
            try {
                // 524288 bytes (512 KiB) is only the starting capacity; the stream grows if the
                // JPEG is larger, and use closes it on every exit path.
                ByteArrayOutputStream(524288).use { stream ->
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream)) {
                        // compress returning false is turned into the same error code as a thrown
                        // failure, so callers handle a single failure shape.
                        throw RenderException("encode_failed", null)
                    }
                    // Reached only after a successful compress; the returned array is the full
                    // JPEG at quality 95.
                    stream.toByteArray()
                }
            } catch (e: RenderException) {
                // Listed before RuntimeException so a RenderException thrown inside the block is
                // rethrown unchanged and never wrapped a second time.
                throw e
            } catch (e: RuntimeException) {
                throw RenderException("encode_failed", e)
            } catch (e: OutOfMemoryError) {
                // OutOfMemoryError is an Error, not an exception, so a large bitmap that exhausts
                // the heap needs this separate branch to be reported as encode_failed.
                throw RenderException("encode_failed", e)
            }
        }
        1 -> (receiver as CollageCapture).renderRotated(p1 as Bitmap)
        2 -> (receiver as PostcardConfig).composeOnBitmap(p1 as Bitmap)
        // Kinds 3, 4 and 5 share one target; p1 may be null and is passed through to the store as
        // is.
        3 -> (receiver as PolaroidRecordStore).applyDerivedDatabaseRecoveryState(p1 as String?)
        4 -> (receiver as PolaroidRecordStore).applyDerivedDatabaseRecoveryState(p1 as String?)
        5 -> (receiver as PolaroidRecordStore).applyDerivedDatabaseRecoveryState(p1 as String?)
        // Uses the JpegProcessor object directly, not receiver, so any receiver works for this
        // kind.
        6 -> JpegProcessor.sha256Hex(p1 as ByteArray)
        7 -> (receiver as RenderEffect).renderer(p1 as Bitmap)
        8 -> (receiver as RelightInputCache).imageSizeOrNull(p1 as File)
        9 -> (receiver as RelightInputCache).decodedImageSizeOrNull(p1 as File)
        10 -> (receiver as RelightInputCache).decodedImageSizeOrNull(p1 as File)
        11 -> (receiver as RelightInputCache).imageSizeOrNull(p1 as File)
        // Number.toInt truncates, so 2.9 reads index 2; org.json returns null when the index is
        // out of range or the element is not an object.
        12 -> (receiver as JSONArray).optJSONObject((p1 as Number).toInt())
        13 -> (receiver as ModelStore).readInstalledModel(p1 as File)
        14 -> {
            val key = p1 as String
            // Reads a system property through the reflective getter; any failure yields null.
            runCatching {
                // The reflective Method is read from a lazily held value and invoked statically,
                // with null as its target; a missing getter, a reflection error or a non-String
                // result all end as null.
                val getter = DeviceNames.marketNameProvider.value as java.lang.reflect.Method?
                getter?.invoke(null, key) as? String
            }.getOrNull()
        }
        15 -> {
            // getOrNull makes an out-of-range index a no-op instead of throwing.
            val index = (p1 as Number).toInt()
            val pager = receiver as PhotoPagerView
            val item = pager.pager.adapter.items.getOrNull(index)
            if (item != null) {
                val imageKey = item.recordId
                if (imageKey != null) {
                    val pending = pager.selectedId
                    // When a target id is pending, pages settled on the way to it are ignored;
                    // only the target itself, or any page when nothing is pending, counts as
                    // settled.
                    if (pending == null || imageKey == pending) {
                        // Cleared before onPageSettled so the pending target is consumed once, and
                        // later swipes settle normally.
                        pager.selectedId = null
                        pager.onPageSettled(imageKey)
                    }
                }
            }
            Unit
        }
        16 -> {
            val progress = (p1 as Number).toFloat()
            val dragView = (receiver as ThumbnailBar).dragView
            // Cancels any running release animation so the view follows the drag instead of being
            // pulled back by it.
            dragView.animate().cancel()
            // The view moves at 35% of the drag progress; a progress of 200 shifts it by 70
            // pixels.
            dragView.translationY = progress * 0.35f
            Unit
        }
        17 -> {
            val released = p1 as Boolean
            val controller = receiver as ThumbnailBar
            val dragView = controller.dragView
            // Any in-flight slide is stopped before the new one starts, so two animations never
            // compete for translationY.
            dragView.animate().cancel()
            if (released) {
                // Slides down by the larger of the view's height and the root view's height, which
                // moves the view fully off screen even when it is shorter than the screen.
                val animator = dragView.animate()
                    .translationY(maxOf(dragView.height, dragView.rootView.height).toFloat())
                    .setDuration(180L)
                val dismissDispatcher = controller.dismissDispatcher
                // The dismiss runnable is attached as an end action, so it runs only once the 180
                // ms slide-out completes.
                animator.withEndAction(TaggedRunnable(dismissDispatcher, 27)).start()
            } else {
                // Not released: the view springs back to its resting offset over the same 180 ms.
                dragView.animate().translationY(0.0f).setDuration(180L).start()
            }
            Unit
        }
        18 -> {
            val imageKey = p1 as String
            val activity = receiver as CapturedImageListActivity
            // Acts only in large view mode and only for a different photo; reselecting the photo
            // already shown does nothing.
            if (activity.displayMode == ViewMode.LARGE && imageKey != activity.largePhotoId) {
                // The version counter is bumped on every real switch, together with clearing any
                // comparison left over from the previous photo.
                activity.selectionVersion++
                activity.largeComparison = null
                activity.largeComparisonActive = false
                activity.largePhotoId = imageKey
                activity.updateSelectionUi()
                // visibleRecords is copied with toList, so the controller receives a snapshot that
                // later changes to the activity's list do not touch.
                activity.largeModeController.setState(activity.largePhotoId, activity.visibleRecords.toList(), false)
            }
            Unit
        }
        19 -> {
            val imageKey = p1 as String
            val activity = receiver as CapturedImageListActivity
            // Same guard as kind 18, but this path also logs an analytics event tagged as a
            // thumbnail swipe.
            if (activity.displayMode == ViewMode.LARGE && imageKey != activity.largePhotoId) {
                activity.selectionVersion++
                activity.largeComparison = null
                activity.largePhotoId = imageKey
                activity.largeComparisonActive = false
                AnalyticsTracker.track(
                    AnalyticsEvent.ALBUM_PHOTO_SWITCH,
                    AnalyticsTracker.properties("trigger", "thumbnail_swipe"),
                )
                // Here the controller is updated before the selection UI, which is the reverse of
                // kind 18.
                activity.largeModeController.setState(activity.largePhotoId, activity.visibleRecords.toList(), false)
                activity.updateSelectionUi()
            }
            Unit
        }
        20 -> (receiver as CapturedImageListActivity).startLargeComparison(p1 as String)
        21 -> {
            val imageKey = p1 as String
            val activity = receiver as CapturedImageListActivity
            // Acts as a toggle: a running comparison is stopped, otherwise a comparison is tried
            // for the given photo.
            if (activity.largeComparisonActive) {
                activity.stopLargeComparison()
            } else {
                activity.startLargeComparison(imageKey)
                // Comparison did not start: the photo has no edits to compare against.
                if (!activity.largeComparisonActive) {
                    ToastUtils.showToast(activity, activity.getString(R.string.polaroid_compare_no_edits), 0)
                }
            }
            Unit
        }
        22 -> {
            // Writes the CPU thread count into the relight preference group; nothing here checks
            // the value's range.
            SharedPrefsCache.putInt((p1 as Number).toInt(), "relight", "litert_cpu_thread_num")
            Unit
        }
        23 -> {
            // Same as kind 22, but for the post-processing thread count key.
            SharedPrefsCache.putInt((p1 as Number).toInt(), "relight", "relight_postprocess_thread_num")
            Unit
        }
        24 -> {
            val scale = (p1 as Number).toFloat()
            val activity = receiver as PolaroidPhotoPreviewActivity
            val zoomState = activity.zoomState
            // Scales up to 1.01 count as unzoomed, so small pinch jitter such as 1.005 still
            // resets; the reset runs only when the state was zoomed, so onZoomReset fires once per
            // zoom-out.
            if (!(scale > 1.01f) && zoomState.isZoomed) {
                zoomState.isZoomed = false
                activity.onZoomReset()
            }
            Unit
        }
        25 -> {
            val selection = p1 as PolaroidImageSelection
            val activity = receiver as PolaroidPhotoPreviewActivity
            // Only the frame for the selection being waited on ends the wait; frames for any other
            // selection are ignored.
            if (activity.awaitingFirstFrame && selection == activity.pendingFrameSelection) {
                activity.awaitingFirstFrame = false
                // Schedules a redraw on the next animation frame so the pager renders now that the
                // wait has ended.
                activity.previewPager.postInvalidateOnAnimation()
            }
            Unit
        }
        26 -> {
            val message = p1 as JSONObject
            val activity = receiver as PolaroidRelightActivity
            // A missing event name becomes an empty string, which reaches the logging else branch;
            // a missing payload becomes an empty object, so every opt call below returns its
            // default.
            val event = message.optString("event", "")
            val payload = message.optJSONObject("payload") ?: JSONObject()
            when (event) {
                "materialLoaded" -> {
                    val intensity = payload.optDouble("initialLightingIntensity", Double.NaN)
                    // NaN (the default when the key is absent) and both infinities fail this test,
                    // so only finite intensities change the default strength.
                    if (Math.abs(intensity) <= Double.MAX_VALUE) {
                        // The intensity is clamped to 0..1 and scaled to a percentage: 0.734 gives
                        // 73, 1.5 gives 100 and -0.2 gives 0.
                        val strength = Math.round(Math.max(0.0, Math.min(1.0, intensity)) * 100.0).toInt()
                        activity.defaultStrength = strength
                        activity.analyticsSnapshot = RelightAnalyticsSnapshot.copy(activity.analyticsSnapshot, strength, 0, 2)
                    }
                    // A lighting result is reported only for a mobile template whose auto lighting
                    // is ready and acknowledged; any other combination reports nothing.
                    if (payload.optString("lightingInputKind") == "mobile-template" &&
                        payload.optString("autoLightingStatus") == "ready" &&
                        payload.optString("autoLightingPersistence") == "acknowledged"
                    ) {
                        val cacheDecision = payload.optString("autoLightingCacheDecision")
                        // Within this block the value is always "acknowledged", because the
                        // condition above requires it.
                        val persistence = payload.optString("autoLightingPersistence")
                        activity.reportLightingResult(
                            success = true,
                            cacheDecision = cacheDecision,
                            persistence = persistence,
                        )
                    }
                }
                "analyticsRelightingCompare" -> {
                    // Missing fields fall back to the current snapshot values, and strength is
                    // clamped to 0..100, so an incoming 140 is recorded as 100.
                    val strength = payload.optInt("current_strength", activity.analyticsSnapshot.strength)
                        .coerceIn(0, 100)
                    val angle = normalizeDegrees(
                        payload.optDouble("current_angle", activity.analyticsSnapshot.angle.toDouble()),
                    )
                    activity.analyticsSnapshot = RelightAnalyticsSnapshot(strength, angle)
                    activity.trackEvent(
                        AnalyticsEvent.RELIGHTING_COMPARE,
                        AnalyticsTracker.properties("current_strength", strength, "current_angle", angle),
                    )
                }
                "dirtyChanged" -> {
                    val dirty = payload.optBoolean("dirty", false)
                    // The dirty flag mirrors the editor; a deferred action waits for the clean
                    // state before it runs.
                    activity.isDirty = dirty
                    if (!dirty && activity.pendingCleanAction) {
                        // Cleared before scheduling so the deferred action runs at most once, even
                        // if several clean notifications arrive.
                        activity.pendingCleanAction = false
                        activity.runWhenReady(RelightCallback(activity, 4))
                    }
                }
                "saveStarted" -> {
                    // Marks the save as running so the view state can reflect it until
                    // saveFinished or saveFailed arrives.
                    activity.saveInProgress = true
                    activity.updateViewState()
                }
                "analyticsLightStrengthChange" -> {
                    // Both strengths fall back to the current snapshot strength and are clamped,
                    // but only the after value is stored in the snapshot.
                    val beforeStrength = payload.optInt("before_strength", activity.analyticsSnapshot.strength)
                        .coerceIn(0, 100)
                    val afterStrength = payload.optInt("after_strength", activity.analyticsSnapshot.strength)
                        .coerceIn(0, 100)
                    activity.analyticsSnapshot = RelightAnalyticsSnapshot.copy(activity.analyticsSnapshot, afterStrength, 0, 2)
                    // Each strength change counts as one edit.
                    activity.editCount++
                    activity.trackEvent(
                        AnalyticsEvent.LIGHT_STRENGTH_CHANGE,
                        AnalyticsTracker.properties("before_strength", beforeStrength, "after_strength", afterStrength),
                    )
                }
                "saveFinished" -> {
                    // If the save has already completed, the editor closes; otherwise the
                    // in-progress state is simply cleared.
                    if (activity.saveCompleted) {
                        activity.closeAfterSave()
                    } else {
                        activity.saveInProgress = false
                        activity.updateViewState()
                    }
                }
                "guideRevealReady" -> {
                    // Guarded so that repeated reveal messages do the reveal work only once.
                    if (!activity.isGuideRevealed) {
                        activity.hideLoadingOverlay(activity.loadingOverlay)
                        activity.isGuideRevealed = true
                        activity.showingPlaceholder = false
                        // Removes the pending reveal timeout so it cannot fire after the reveal
                        // has already happened.
                        ThreadPools.removeMainCallbacks(activity.revealTimeoutTask)
                        activity.updateViewState()
                        // The reveal counts as a successful first frame and a successful task,
                        // with empty error fields.
                        activity.reportFirstFrameResult("", "", true)
                        activity.reportTaskResult("success", "none", "", "")
                        // The editor-show event is tracked once per screen.
                        if (!activity.editorShowTracked) {
                            activity.editorShowTracked = true
                            // The elapsedRealtime clock is monotonic and is not affected by
                            // changes to the wall clock.
                            activity.editorShownAtMs = SystemClock.elapsedRealtime()
                            activity.trackEvent(
                                AnalyticsEvent.RELIGHTING_EDITOR_SHOW,
                                AnalyticsTracker.properties(
                                    "task_id", activity.taskId,
                                    "photo_id", activity.photoId,
                                    "face_count", activity.faceCount,
                                    "strategy_type", activity.strategyType,
                                    "default_strength", activity.defaultStrength,
                                ),
                            )
                            // Queued through runWhenReady rather than run inline; it is reached
                            // only on the first reveal of the screen.
                            activity.runWhenReady(RelightCallback(activity, 6))
                        }
                        Logger.info(
                            "PolaroidRelight",
                            "RelightWebClient guide reveal ready, dbId=" + activity.materialDbId + ", reason=" +
                                payload.optString("reason", "unknown"),
                        )
                    }
                }
                "lifecycleChanged" -> {
                    val lifecycle = payload.optString("lifecycle")
                    // The client is disposed only when the lifecycle is "disposed"; other values
                    // are just logged, and a null client is skipped.
                    if (lifecycle == "disposed") {
                        activity.relightClient?.dispose("web_ack")
                    }
                    Logger.info(
                        "PolaroidRelight",
                        "RelightWebClient lifecycle changed: lifecycle=" + payload.optString("lifecycle", "unknown"),
                    )
                }
                "rendererReady" -> Logger.info(
                    "PolaroidRelight",
                    "RelightWebClient renderer initialized, dbId=" + activity.materialDbId,
                )
                "saveFailed" -> {
                    // The save is marked as failed before the error is shown, so the view state no
                    // longer shows a save in progress.
                    activity.saveInProgress = false
                    activity.saveCompleted = false
                    // Clearing saveCompleted and cancelling the save timeout keep a later save
                    // from closing the editor or timing out on this attempt.
                    activity.contentRoot?.removeCallbacks(activity.closeRunnable)
                    activity.updateViewState()
                    // The message falls back from message to reason to web_save_failed, and
                    // resolveErrorMessage is given gpu_error as its second argument.
                    activity.showSaveError(
                        PolaroidRelightActivity.resolveErrorMessage(
                            payload.optString("message", payload.optString("reason", "web_save_failed")),
                            "gpu_error",
                        ),
                        "web_save_failed",
                        false,
                    )
                }
                "analyticsLightPositionDragEnd" -> {
                    // Missing angles default to 0 before normalizing.
                    val startAngle = normalizeDegrees(payload.optDouble("start_angle", 0.0))
                    val endAngle = normalizeDegrees(payload.optDouble("end_angle", 0.0))
                    // With a start of 350 and an end of 10, the move degree is abs((10 - 350 +
                    // 540) % 360 - 180) = 20.
                    val normalizedStart = normalizeDegrees(startAngle.toDouble())
                    // Shortest angular distance between start and end, in 0..180.
                    val moveDegree = Math.abs((normalizeDegrees(endAngle.toDouble()) - normalizedStart + 540) % 360 - 180)
                    // The snapshot stores the end angle, and the edit count goes up once per
                    // finished drag.
                    activity.analyticsSnapshot = RelightAnalyticsSnapshot.copy(activity.analyticsSnapshot, 0, endAngle, 1)
                    activity.editCount++
                    activity.trackEvent(
                        AnalyticsEvent.LIGHT_POSITION_DRAG_END,
                        AnalyticsTracker.properties(
                            "start_angle", startAngle,
                            "end_angle", endAngle,
                            "move_degree", moveDegree,
                        ),
                    )
                }
                "runtimeError" -> {
                    var errorType = "gpu_error"
                    val phase = payload.optString("phase", "unknown")
                    val errorMessage = payload.optString("message", "unknown")
                    // Shader compile failures stay gpu_error; any other phase becomes
                    // ready_timeout if its message contains "timeout", otherwise
                    // webview_load_failed. For example, phase "load" with the message "init
                    // timeout" gives ready_timeout.
                    if (phase != "shader-compile") {
                        errorType = if (errorMessage.contains("timeout")) "ready_timeout" else "webview_load_failed"
                    }
                    // Lighting, first-frame and task failures are reported only before the guide
                    // is revealed; after the reveal the error is only logged.
                    if (!activity.isGuideRevealed) {
                        // The detail string joins a fixed prefix with the phase, so phase "load"
                        // gives web_runtime_load.
                        val detail = Strings.concat("web_runtime_", phase)
                        activity.reportLightingResult(
                            false,
                            PolaroidRelightActivity.resolveErrorMessage(errorMessage, "template_generate_failed"),
                            detail,
                        )
                        activity.reportFirstFrameResult(errorType, detail, false)
                        activity.reportTaskResult(
                            PolaroidRelightActivity.classifyTimeoutStatus(errorType),
                            "first_frame",
                            errorType,
                            detail,
                        )
                    }
                    Logger.error("PolaroidRelight", "RelightWebClient runtime error: " + errorMessage)
                }
                "firstFramePresented" -> activity.reportFirstFrameResult("", "", true)
                "analyticsRelightingResetClick" -> activity.trackEvent(
                    AnalyticsEvent.RELIGHTING_RESET_CLICK,
                    AnalyticsTracker.properties("edit_type", if (activity.isReEdit) "re_edit" else "first_time"),
                )
                else -> Logger.info("PolaroidRelight", "RelightWebClient event: " + event)
            }
            Unit
        }
        27 -> {
            val experiment = p1 as ExperimentDefinition
            // Throws if the A/B test runtime was never set up, rather than returning a default
            // variant.
            val runtime = ABTestOverrides.runtime
                ?: throw IllegalStateException("ABTest must be initialized by the Application.")
            // Resolves the assignment through the manager and returns the id of the effective
            // variant.
            runtime.manager.assign(experiment).effectiveVariant.id
        }
        28 -> {
            val experimentId = p1 as String
            // Emits a failure event whose attributes come from a supplier built around the
            // experiment id.
            Tracer.event(AbTestAssignments.assignmentEvent, EventAttributesSupplier(experimentId, 3))
                .emit("assignment_resolution_failed")
            Unit
        }
        else -> (receiver as List<*>).contains((p1 as Number).toInt())
    }

    /**
     * Factories that fill in the reference metadata; invoke still depends only on the kind and
     * receiver they store.
     */
    companion object {
        /**
         * Kinds 14, 22, 23, 27 and 28 get their own singleton receivers; every other kind gets the
         * JpegProcessor object as receiver. Kinds that need an instance receiver will then fail
         * their cast in invoke.
         */
        fun create(kind: Int): DispatchingRefFunction = when (kind) {
            14 -> DispatchingRefFunction(
                arity = 1,
                receiver = DeviceNames.INSTANCE,
                owner = DeviceNames::class.java,
                name = "readSystemProperty",
                signature = "readSystemProperty(Ljava/lang/String;)Ljava/lang/String;",
                flags = 0,
                kind = kind,
            )
            22 -> DispatchingRefFunction(
                arity = 1,
                receiver = RelightPrefs,
                owner = RelightPrefs::class.java,
                name = "setLiteRtCpuThreadNum",
                signature = "setLiteRtCpuThreadNum(I)V",
                flags = 0,
                kind = kind,
            )
            23 -> DispatchingRefFunction(
                arity = 1,
                receiver = RelightPrefs,
                owner = RelightPrefs::class.java,
                name = "setRelightPostprocessThreadNum",
                signature = "setRelightPostprocessThreadNum(I)V",
                flags = 0,
                kind = kind,
            )
            27 -> DispatchingRefFunction(
                arity = 1,
                receiver = ABTestOverrides,
                owner = ABTestOverrides::class.java,
                name = "effectiveVariantId",
                signature = "effectiveVariantId\$app_release(Lai/ellalin/lumaq/abtest/core/ExperimentDefinition;)Ljava/lang/String;",
                flags = 0,
                kind = kind,
            )
            28 -> DispatchingRefFunction(
                arity = 1,
                receiver = AbTestAssignments,
                owner = AbTestAssignments::class.java,
                name = "recordFailure",
                signature = "recordFailure(Ljava/lang/String;)V",
                flags = 0,
                kind = kind,
            )
            else -> DispatchingRefFunction(
                arity = 1,
                receiver = JpegProcessor,
                owner = JpegProcessor::class.java,
                name = "sha256",
                signature = "sha256([B)Ljava/lang/String;",
                flags = 0,
                kind = kind,
            )
        }

        /**
         * Binds a caller-supplied ThumbnailBar: kind 17 describes the release handler with a
         * Boolean argument, and any other kind describes the progress handler with a Float, which
         * matches invoke's kind 16.
         */
        fun bind(receiver: Any?, kind: Int): DispatchingRefFunction = when (kind) {
            17 -> DispatchingRefFunction(
                arity = 1,
                receiver = receiver,
                owner = ThumbnailBar::class.java,
                name = "handleLargeModeDragDismissReleased",
                signature = "handleLargeModeDragDismissReleased(Z)V",
                flags = 0,
                kind = kind,
            )
            else -> DispatchingRefFunction(
                arity = 1,
                receiver = receiver,
                owner = ThumbnailBar::class.java,
                name = "handleLargeModeDragDismissProgress",
                signature = "handleLargeModeDragDismissProgress(F)V",
                flags = 0,
                kind = kind,
            )
        }
    }
}
