/*
 * Runs one of many small unrelated jobs chosen by an integer mode, casting target and argument to
 * whatever types that mode expects, so a wrong pairing fails with a ClassCastException when the
 * task runs. The jobs cover camera capture callbacks, the first-run consent dialog,
 * recently-deleted list refreshes, render resource setup, account request delivery and a small
 * local HTTP file server. Several modes chain by building new DispatchTask instances: mode 17
 * posts mode 18 to the main thread, and mode 21 starts mode 22, which hands each accepted socket
 * to mode 19. Results that must reach the UI are posted through ThreadPools.postToMain, while
 * blocking work such as socket binding and accepting stays on whatever thread runs the task. Any
 * mode number not listed falls through to the update-offer branch.
 */
package app.camera3

import ai.ellalin.lumaq.CameraCaptureActivity
import ai.ellalin.lumaq.CapturedImageListActivity
import ai.ellalin.lumaq.LumaQStartupActivity
import ai.ellalin.lumaq.PolaroidRecentlyDeletedActivity
import ai.ellalin.lumaq.PolaroidRelightActivity
import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.ui.camera.CameraLutPreviewView
import ai.ellalin.lumaq.ui.settings.LumaQAboutActivity
import ai.ellalin.lumaq.ui.settings.LumaQRelightDebugImportActivity
import ai.ellalin.network.camera.CameraApiErrorType
import ai.ellalin.network.camera.CameraApiException
import ai.ellalin.network.camera.CameraAppVersionOffer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import app.analytics.RelightMaterialQnnRunner
import app.camera.MeteringState
import app.camera.SessionTask
import app.camera.ValueRegistry
import app.camera.creative.CameraOverlayController
import app.camera2.CameraCreativeEffectV3
import app.devicemodel.RelightSyncHelper
import app.filter.PolaroidRecord
import app.vision.SessionState
import app.imaging.ImageUtils
import app.imaging.RelightSupport
import app.lumaq.support.LumaUtils
import app.selrodex.CacheEntry
import app.selrodex.CacheKey
import app.selrodex.PositionRepository
import app.prefs.SharedPrefsCache
import app.relight.DownloadProgress
import app.relight.debug.CameraErrorDispatcher
import app.relight.debug.CameraResultCallback
import app.relight.debug.ComputerFileDownloadServer
import app.relight.debug.LoginResult
import app.relight.debug.MagicActivityCallback
import app.relight.debug.NoNetworkAddress
import app.relight.debug.ResultFailure
import app.relight.debug.RunningInfo
import app.relight.debug.ServerStarting
import app.relight.debug.Success
import app.settings.SettingsEntry
import app.camera4.VisionTracker
import app.ui.common.BackPressedCallback
import app.ui.common.UrlClickableSpan
import app.update.OfferState
import app.update.UpdatePopupController
import app.util.Logger
import app.util.ThreadPools
import app.util.ToastUtils
import gpu.raw.BitmapTextureCache
import gpu.raw.RenderResources

import androidx.activity.OnBackPressedDispatcher

import java.io.IOException
import java.net.BindException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.Callable

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * 按 [mode] 分发执行的 Runnable；[target] 与 [argument] 的类型由 mode 决定。
 */
class DispatchTask(
    val target: Any?,
    val argument: Any?,
    val mode: Int,
) : Runnable {
    /** Kind 13: the preview view's surface went away; built so by CameraLutPreviewView. */
    constructor(view: CameraLutPreviewView, surface: SurfaceTexture) : this(view, surface, 13)

    /**
     * Each branch reads only target and argument, so the same instance can be posted more than
     * once; casts happen inside the branch, so nothing is checked until the task actually runs.
     */
    override fun run() {
        when (mode) {
            0 -> {
                val activity = target as CameraCaptureActivity
                val token = argument as SettingsEntry
                // Identity comparison means only the calibration that scheduled this timeout can
                // report it; once the activity holds a newer token, a stale timeout does nothing.
                if (activity.whiteBalanceCalibrationToken === token &&
                    activity.cameraController?.isCalibratingWhiteBalance() == true
                ) {
                    // The error is pushed through runOnUiThread, so this branch itself may run on
                    // any thread.
                    activity.runOnUiThread(
                        CameraErrorTask(activity, 1, "White balance calibration timed out", 0),
                    )
                }
            }
            1 -> {
                val activity = target as CameraCaptureActivity
                val overlay = argument as CameraOverlayController
                // All four checks must still hold when the delayed task fires: the camera is
                // active, this overlay is still the activity's one, it has no session yet and it
                // has not been released; otherwise starting it would act on a discarded
                // controller.
                if (
                    activity.isCameraActive && activity.overlayController === overlay &&
                    overlay.session == null && !overlay.isReleased
                ) {
                    try {
                        overlay.start()
                    } catch (_: RuntimeException) {
                        // Any RuntimeException from the normal start path is swallowed and the
                        // fallback start is tried instead; a failure there propagates.
                        overlay.startFallback()
                    }
                }
            }

            2 -> {
                val activity = target as CameraCaptureActivity
                val state = argument as MeteringState
                // Without a tap handler there is nothing to update, so the whole branch is
                // skipped.
                val tapPointer = activity.poiTouchHandler ?: return
                val mainHandler = activity.mainHandler
                val hideLockOverlay = activity.hideLockHintRunnable
                // When applyFrame reports true the lock hint is shown at full opacity, cancelling
                // any running fade so a half-finished animation cannot leave it dimmed.
                if (tapPointer.applyFrame(state)) {
                    activity.lockHintView?.apply {
                        // The pending hide is removed before a new one is posted, so repeated lock
                        // frames keep exactly one hide scheduled, 1500 ms after the latest frame.
                        mainHandler.removeCallbacks(hideLockOverlay)
                        animate().cancel()
                        alpha = 1f
                        visibility = View.VISIBLE
                        announceForAccessibility(text)
                        mainHandler.postDelayed(hideLockOverlay, 1500L)
                    }
                    return
                }
                // A metering state of 4 leaves the hint exactly as it is, neither shown nor
                // hidden.
                if (state.state == 4) {
                    return
                }
                // Any other state cancels the pending hide and hides the hint at once.
                mainHandler.removeCallbacks(hideLockOverlay)
                activity.lockHintView?.apply {
                    animate().cancel()
                    visibility = View.GONE
                }
            }

            3 -> {
                val activity = target as CameraCaptureActivity
                val task = argument as CameraTakePictureTask
                // The activity's reference is cleared before the capture runs, so the activity no
                // longer holds this task as pending once it starts.
                activity.frontFlashCaptureTask = null
                task.run()
            }

            4 -> {
                val activity = target as CameraCaptureActivity
                val snapshot = argument as CameraCreativeEffectV3
                // Applies the creative-effect snapshot carried in argument.
                activity.applyCreativeEffect(snapshot)
            }

            5 -> {
                val runner = target as RelightMaterialQnnRunner
                val cause = argument as Exception
                // The toast text embeds the exception's message; the runner's activity must be a
                // CameraCaptureActivity or the cast fails.
                ToastUtils.showToast(runner.activity as CameraCaptureActivity, "处理失败：${cause.message}", Toast.LENGTH_SHORT)
            }

            6 -> {
                val activity = target as CapturedImageListActivity
                val operation = argument as PolaroidRecord
                val store = activity.loader
                // The move runs on the current thread; only the follow-up SessionTask, which
                // receives the activity, the returned asset and the record, runs on the main
                // thread.
                val asset = store.moveToRecentlyDeleted(operation.id)
                ThreadPools.postToMain(SessionTask(activity, asset, operation))
            }

            7 -> {
                val ids = target as List<String>
                val activity = argument as CapturedImageListActivity
                // Only ids whose move returned true are kept: for ids [a, b, c] where b fails,
                // deletedIds is [a, c], and both lists are posted so the main thread can compare
                // them.
                val deletedIds = ids.filter { id -> activity.loader.moveToRecentlyDeleted(id) }
                ThreadPools.postToMain(androidx.media3.common.util.f_2(activity, 18, deletedIds, ids))
            }

            8 -> {
                val activity = (target as StartupInsetsListener).activity
                val result = argument as app.model.CacheEntry
                // Shared by the skip path and, through startupTask, the accept path: it
                // initialises app services and then launches the screen for the current onboarding
                // stage.
                val markConsent = {
                    activity.initAppServices()
                    activity.launchDestination(LumaUtils.getOnboardingStage(activity))
                }
                // Nothing is shown if the activity has already navigated away or been destroyed.
                if (!activity.navigated && !activity.destroyed) {
                    fun showStartupGuideNow() {
                        // 若开启“每次启动都提示开屏政策”，直接显示；否则若本次政策版本已同意，
                        // 则无需再弹窗，直接继续启动。
                        val alwaysShowPolicyGuideOnStartup =
                            SharedPrefsCache.getBoolean(
                                "ai.lm.cam_view",
                                "always_show_personal_info_guide_on_startup",
                                false,
                            )
                        val acceptedPolicyVersion = SharedPrefsCache.getString(
                            "ai.lm.startup_personal_info_guide",
                            "accepted_policy",
                            "",
                        )
                        // The guide is shown when the always-show flag is set or when the key of
                        // the fetched policy result differs from the stored accepted version;
                        // otherwise startup continues straight away.
                        val shouldShowStartupGuide =
                            alwaysShowPolicyGuideOnStartup || !result.key().equals(acceptedPolicyVersion)
                        if (!shouldShowStartupGuide) {
                            markConsent()
                            return
                        }

                        // The launch flag defaults to false, so a device with no stored value
                        // counts as a first launch.
                        val firstLaunch = !SharedPrefsCache.getBoolean("analytics.launch", "has_launched", false)
                        // Mode 5 of SessionTask receives the activity, the first-launch flag and
                        // the policy result; it is run later from the agree button.
                        val startupTask = SessionTask(5, activity, firstLaunch, result)
                        val contentRoot = activity.findViewById<ViewGroup>(android.R.id.content)
                        val scrim =
                            FrameLayout(activity).apply {
                                // The scrim is clickable so taps behind the dialog are consumed
                                // instead of reaching the screen underneath.
                                setBackgroundColor(0x80000000.toInt())
                                isClickable = true
                            }
                        // The blur target wraps the scrim, and the host adds that wrapper filling
                        // the whole screen.
                        val blurTarget = ImageUtils.createBlurTarget(activity, scrim)

                        val host =
                            FrameLayout(activity).apply {
                                isClickable = true
                                addView(blurTarget, FrameLayout.LayoutParams(-1, -1))
                            }
                        // The back callback is registered only when the activity's dispatcher
                        // really is an OnBackPressedDispatcher.
                        val callback = BackPressedCallback(true, 0)
                        (activity.onBackPressedDispatcher as? OnBackPressedDispatcher)
                            ?.addCallback(callback)
                        // The content root, host view and back callback are kept on this object,
                        // which is stored as activity.splashOverlay at the end and given to the
                        // agree-button listener.
                        val overlay = RelightSyncHelper().apply {
                            holder = contentRoot
                            store = host
                            resource = callback
                        }

                        val scrollView =
                            ScrollView(activity).apply {
                                isFillViewport = true
                                isVerticalScrollBarEnabled = false
                                overScrollMode = View.OVER_SCROLL_NEVER
                            }
                        val privacyPolicyLabel = activity.getString(R.string.startup_personal_info_guide_privacy_policy)
                        val userAgreementLabel = activity.getString(R.string.startup_personal_info_guide_user_agreement)
                        // Both labels are formatted into the legal line, so they can be located
                        // again in the assembled text to attach link spans.
                        val legalLine = activity.getString(
                            R.string.startup_personal_info_guide_legal_line,
                            privacyPolicyLabel,
                            userAgreementLabel,
                        )
                        val messageText =
                            SpannableStringBuilder()
                                .append(activity.getString(R.string.startup_personal_info_guide_welcome))
                                .append('\n')
                                .append(legalLine)
                                .append('\n')
                                .append(activity.getString(R.string.startup_personal_info_guide_permission_notice))
                                .append('\n')
                                .append(activity.getString(R.string.startup_personal_info_guide_accept_notice))

                        // indexOf returns -1 if the formatted legal line does not contain the
                        // label, and then no span is attached; the first occurrence is the one
                        // linked.
                        val privacyPolicyStart = messageText.indexOf(privacyPolicyLabel)
                        if (privacyPolicyStart >= 0) {
                            messageText.setSpan(
                                UrlClickableSpan(
                                    activity,
                                    "https://docs.example/legal/prod/zh-Hans/effective/privacy_policy.html",
                                ),
                                privacyPolicyStart,
                                privacyPolicyStart + privacyPolicyLabel.length,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                            )
                        }

                        // The user agreement label is searched for across the whole message
                        // independently of the privacy label, so the two spans can sit in either
                        // order.
                        val userAgreementStart = messageText.indexOf(userAgreementLabel)
                        if (userAgreementStart >= 0) {
                            messageText.setSpan(
                                UrlClickableSpan(
                                    activity,
                                    "https://docs.example/legal/prod/zh-Hans/effective/user_agreement.html",
                                ),
                                userAgreementStart,
                                userAgreementStart + userAgreementLabel.length,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                            )
                        }

                        // The body text is wrapped in a ScrollView so long text scrolls within the
                        // fixed dialog height.
                        val bodyText =
                            TextView(activity).apply {
                                text = messageText
                                setTextColor(0xFF1F2937.toInt())
                                setLinkTextColor(0xFFFF869B.toInt())
                                setTextSize(
                                    TypedValue.COMPLEX_UNIT_PX,
                                    activity.resources.getDimension(R.dimen.common_dialog_text_size),
                                )
                                gravity = Gravity.CENTER_VERTICAL
                                includeFontPadding = false
                                // LinkMovementMethod is needed for the clickable spans to react to
                                // taps; the transparent highlight keeps a tapped link from showing
                                // a coloured block.
                                movementMethod = LinkMovementMethod.getInstance()
                                highlightColor = Color.TRANSPARENT
                                // Adds one dp-converted pixel of extra spacing between lines, with
                                // the multiplier left at 1.
                                setLineSpacing(RelightSupport.dpToPx(activity, 1).toFloat(), 1f)
                            }
                        scrollView.addView(bodyText, ViewGroup.LayoutParams(-1, -2))

                        val dialog =
                            LinearLayout(activity).apply {
                                orientation = LinearLayout.VERTICAL
                                val dialogCornerRadius = RelightSupport.dpToPx(activity, 16)
                                background = GradientDrawable().apply {
                                    shape = GradientDrawable.RECTANGLE
                                    setColor(Color.WHITE)
                                    cornerRadius = dialogCornerRadius.toFloat()
                                }
                                // clipToOutline makes child views follow the rounded background
                                // corners instead of drawing square edges over them.
                                clipToOutline = true
                            }
                        val titleView =
                            TextView(activity).apply {
                                text = activity.getString(R.string.startup_personal_info_guide_title)
                                setTextColor(0xFF121218.toInt())
                                setTextSize(
                                    TypedValue.COMPLEX_UNIT_PX,
                                    activity.resources.getDimension(R.dimen.common_dialog_text_size),
                                )
                                setTypeface(Typeface.DEFAULT_BOLD)
                                gravity = Gravity.CENTER
                                includeFontPadding = false
                            }
                        val titleHeight = RelightSupport.dpToPx(activity, 60)
                        dialog.addView(titleView, LinearLayout.LayoutParams(-1, titleHeight))
                        // Zero height with weight 1 lets the scroll view take whatever space the
                        // title and action row leave inside the fixed dialog height.
                        dialog.addView(
                            scrollView,
                            LinearLayout.LayoutParams(-1, 0, 1f).apply {
                                leftMargin = RelightSupport.dpToPx(activity, 16)
                                rightMargin = RelightSupport.dpToPx(activity, 16)
                            },
                        )

                        val actionRow =
                            LinearLayout(activity).apply {
                                orientation = LinearLayout.HORIZONTAL
                                gravity = Gravity.CENTER
                                val horizontalPadding = RelightSupport.dpToPx(activity, 16)
                                val verticalPadding = RelightSupport.dpToPx(activity, 11)
                                setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
                            }
                        actionRow.addView(
                            RelightSupport.createDialogButton(activity, R.string.startup_personal_info_guide_disagree, false)
                                .apply {
                                    // The helper's secondary colours are made for dark dialogs; this one is white.
                                    setTextColor(0xFF1F2937.toInt())
                                    (background as GradientDrawable).setStroke(RelightSupport.dpToPx(activity, 1), 0xFF6B7280.toInt())
                                    // The disagree button gets a ClickHandler in mode 1 holding
                                    // the activity, host and blur target.
                                    setOnClickListener(ClickHandler(activity, 1, host, blurTarget))
                                },
                            LinearLayout.LayoutParams(0, -1, 1f),
                        )
                        actionRow.addView(
                            RelightSupport.createDialogButton(activity, R.string.startup_personal_info_guide_agree, true)
                                .apply {
                                    // The agree listener receives the overlay and startupTask; the
                                    // third argument selects its behaviour.
                                    setOnClickListener(
                                        com.google.android.material.snackbar.a_2(
                                            overlay,
                                            startupTask,
                                            2,
                                        ),
                                    )
                                },
                            LinearLayout.LayoutParams(0, -1, 1f).apply {
                                leftMargin = RelightSupport.dpToPx(activity, 16)
                            },
                        )
                        val actionHeight = RelightSupport.dpToPx(activity, 70)
                        dialog.addView(
                            actionRow,
                            LinearLayout.LayoutParams(-1, actionHeight),
                        )

                        val screenWidth = activity.resources.displayMetrics.widthPixels
                        // Width is 76% of the screen, raised to at least the 280 dp conversion and
                        // capped at the 320 dp one; if those convert to 840 and 960 px, a 1080 px
                        // screen gives 821, raised to 840.
                        val dialogWidth =
                            minOf(
                                max((screenWidth * 0.76f).roundToInt(), RelightSupport.dpToPx(activity, 280)),
                                RelightSupport.dpToPx(activity, 320),
                            )
                        val dialogHeight = RelightSupport.dpToPx(activity, 290)
                        // The dialog is centred in the scrim at a fixed height regardless of text
                        // length.
                        scrim.addView(dialog, FrameLayout.LayoutParams(dialogWidth, dialogHeight, Gravity.CENTER))
                        // The host is attached only after the dialog is fully built, so the guide
                        // appears complete in one step.
                        contentRoot.addView(host, FrameLayout.LayoutParams(-1, -1))
                        // Stored so other activity code can reach the overlay and its content
                        // root, host and back callback.
                        activity.splashOverlay = overlay
                    }

                    // The local function is called at once; it exists so the skip path can return
                    // early without leaving the branch's outer guard.
                    showStartupGuideNow()
                }
            }

            9 -> {
                val activity = target as LumaQStartupActivity
                val launchedFrom = argument as View
                // Lays out the camera controls relative to the view passed as argument.
                activity.layoutCameraControls(launchedFrom)
            }

            10 -> {
                val activity = target as PolaroidRecentlyDeletedActivity
                val refreshedItems = argument as ArrayList<PolaroidRecord>
                val selectedItemIds = activity.selectedItems
                val deletedItems = activity.items
                // The refresh is dropped if the screen is already going away, so no views of a
                // dead activity are touched.
                if (!activity.isDestroyed && !activity.isFinishing) {
                    deletedItems.clear()
                    deletedItems += refreshedItems
                    // Selection keeps only ids still present in the refreshed list: selected {a,
                    // b} against refreshed [b, c] becomes {b}.
                    selectedItemIds.retainAll(deletedItems.map(PolaroidRecord::id).toSet())
                    activity.findViewById<View>(R.id.iv_loading).visibility = View.GONE
                    activity.findViewById<View>(R.id.tv_empty_state).visibility =
                        if (deletedItems.isEmpty()) View.VISIBLE else View.GONE
                    activity.adapter.setRecords(deletedItems)
                    // The adapter receives the trimmed selection after the records, so it never
                    // marks an id that is no longer listed.
                    activity.adapter.setSelectedRecords(selectedItemIds.toList(), true)
                    activity.updateSelectionCount()
                    activity.updateSelectAllText()
                }
            }

            11 -> {
                val activity = target as PolaroidRelightActivity
                val reason = argument as String
                // The dialog is dismissed if present and the reference and showing flag are
                // cleared, so a later prompt can be shown afresh.
                activity.mobileDataDialog?.dismiss()
                activity.mobileDataDialog = null
                activity.mobileDataPromptShowing = false
                Logger.info("PolaroidRelight", "mobile consent dialog dismissed: reason=$reason")
            }

            12 -> {
                val activity = target as PolaroidRelightActivity
                val progress = argument as DownloadProgress
                // Forwards the download progress to the activity.
                activity.onDownloadProgress(progress)
            }

            13 -> {
                val previewView = target as CameraLutPreviewView
                val oldTexture = argument as SurfaceTexture
                // The renderer is released before its thread is stopped and the old texture is
                // released last.
                previewView.renderer.release()
                // Dropped under the lock (as onDetachedFromWindow does): the next surface gets a fresh thread.
                synchronized(previewView.lock) { previewView.handlerThread.also { previewView.handlerThread = null; previewView.handler = null } }?.quit()
                oldTexture.release()
            }

            14 -> {
                val registration = target as Triple<*, *, *>
                val handler = argument as VisionTracker
                // The triple must hold a Boolean, a Number and a nullable Long, in that order.
                val isGalleryPipeline = registration.first as Boolean
                val token = (registration.second as Number).toLong()
                val parentToken = registration.third as Long?
                if (isGalleryPipeline) {
                    // Resume happens only when the parent token equals this token and the session
                    // is paused; a null parent token never matches, and any failure from resume is
                    // swallowed.
                    if (parentToken == token && handler.vision.state == SessionState.PAUSED) {
                        runCatching { handler.vision.resume() }
                    }
                } else {
                    // When the first element is false the session is paused unconditionally.
                    handler.vision.pause()
                }
            }
            15 -> {
                val baseTexture = target as Bitmap?
                val renderedTexture = argument as Bitmap?
                RenderResources.initialize()
                RenderResources.release(baseTexture)
                RenderResources.release(renderedTexture)
            }

            16 -> {
                val key = target as String
                val bitmap = argument as Bitmap
                // The renderer is initialised before the overlay texture for key is requested at
                // the bitmap's full width and height.
                BitmapTextureCache.initRenderer()
                BitmapTextureCache.getOverlayTexture(key, bitmap, bitmap.width, bitmap.height, null)
            }

            17 -> {
                val task = target as Callable<Any>
                val callback = argument as CameraResultCallback
                try {
                    // call() runs on the thread executing this task, so it may block; only the
                    // outcome is moved to the main thread.
                    val response = task.call()
                    ThreadPools.postToMain(
                        DispatchTask(callback, response, 18),
                    )
                } catch (e: CameraApiException) {
                    // A CameraApiException is passed through unchanged with dispatcher mode 0.
                    ThreadPools.postToMain(
                        CameraErrorDispatcher(
                            callback,
                            e,
                            0,
                        ),
                    )
                } catch (e: Exception) {
                    // Any other exception is wrapped as an UNKNOWN CameraApiException, using its
                    // message or a fixed fallback text when the message is null, and sent with
                    // dispatcher mode 1.
                    val apiException = CameraApiException.of(
                        CameraApiErrorType.UNKNOWN,
                        e.message ?: "Unknown account error",
                    )
                    ThreadPools.postToMain(
                        CameraErrorDispatcher(
                            callback,
                            apiException,
                            1,
                        ),
                    )
                }
            }

            18 -> {
                val callback = target as CameraResultCallback
                val response = argument
                // The response is passed as is and may be null if call() returned null.
                callback.onSuccess(response)
            }

            19 -> {
                val handler = target as FileDownloadHandler
                val clientSocket = argument as Socket
                try {
                    // The client is removed from the active set in finally, so it leaves the set
                    // even when handling throws.
                    handler.handle(clientSocket)
                } finally {
                    ComputerFileDownloadServer.activeClients.remove(clientSocket)
                }
            }
            20 -> {
                val onComplete = target as MagicActivityCallback
                // Wraps the running info in Success and hands it to the callback.
                onComplete.invoke(Success(argument as RunningInfo))
            }

            21 -> {
                val mainHandler = target as Context
                val onComplete = argument as MagicActivityCallback
                var serverSocket: ServerSocket? = null
                try {
                    // A missing ConnectivityManager is treated like having no address.
                    val connectivityManager =
                        mainHandler.getSystemService(ConnectivityManager::class.java)
                    val address =
                        if (connectivityManager == null) {
                            null
                        } else {
                            // Lookup with 1 is tried first and lookup with 0 only when it finds
                            // nothing.
                            ComputerFileDownloadServer.findNetworkAddress(connectivityManager, 1)
                                ?: ComputerFileDownloadServer.findNetworkAddress(connectivityManager, 0)
                        }
                    if (address == null) {
                        // With no address the start finishes with NoNetworkAddress and no socket
                        // to clean up.
                        ComputerFileDownloadServer.finishStart(onComplete, NoNetworkAddress, null, null)
                        return
                    }
                    // 从 9090 起逐个端口尝试绑定，端口被占用时换下一个
                    var port = 9090
                    var boundSocket: ServerSocket? = null
                    // Each candidate is a fresh socket; with 9090 taken, 9091 is tried next, and
                    // so on up to 65535.
                    while (port < 65536) {
                        val candidate = ServerSocket()
                        try {
                            candidate.reuseAddress = true
                            candidate.bind(InetSocketAddress(port))
                            boundSocket = candidate
                            break
                        } catch (e: BindException) {
                            candidate.close()
                            if (port == 65535) {
                                throw e
                            }
                            port++
                        } catch (e: Exception) {
                            candidate.close()
                            throw e
                        }
                    }
                    val listeningSocket = boundSocket ?: throw IOException("No available HTTP port")
                    // Stored in the outer variable so the catch block can hand the bound socket to
                    // finishStart for cleanup.
                    serverSocket = listeningSocket
                    val runtime = ComputerFileDownloadServer.buildHttpUrl(address, listeningSocket.localPort)
                    val activeRuntime = RunningInfo(runtime, listeningSocket.localPort)
                    val isGalleryPipeline =
                        synchronized(ComputerFileDownloadServer.lock) {
                            if (ComputerFileDownloadServer.state !is ServerStarting) {
                                false
                            } else {
                                // The socket is published before the accept loop starts, because
                                // mode 22 keeps running only while this field still refers to the
                                // same socket.
                                ComputerFileDownloadServer.serverSocket = listeningSocket
                                ComputerFileDownloadServer.setState(activeRuntime)
                                true
                            }
                        }
                    // If the state had moved on, the freshly bound socket is closed and nothing is
                    // reported to the callback.
                    if (!isGalleryPipeline) {
                        listeningSocket.close()
                        return
                    }
                    // The handler is given the app's internal files directory and its external
                    // files directory, which may be null.
                    val handler = FileDownloadHandler(
                        mainHandler.filesDir,
                        mainHandler.getExternalFilesDir(null),
                    )
                    // Accepting blocks, so it runs as mode 22 on its own named thread while this
                    // task goes on.
                    ThreadPools.executeNamed(
                        "lumaq.computer.download.accept",
                        DispatchTask(listeningSocket, handler, 22),
                    )
                    Logger.info("ComputerFileDownloadServer", "start: listening at $runtime")
                    // The callback receives the running info on the main thread through mode 23.
                    ThreadPools.postToMain(DispatchTask(onComplete, activeRuntime, 23))
                } catch (e: Exception) {
                    // Any failure from lookup to thread start ends here with ResultFailure;
                    // serverSocket is null if binding never succeeded.
                    ComputerFileDownloadServer.finishStart(
                        onComplete,
                        ResultFailure(e),
                        serverSocket,
                        e,
                    )
                }
            }

            22 -> {
                val serverSocket = target as ServerSocket
                val handler = argument as FileDownloadHandler
                try {
                    // The loop ends once the socket is closed or another socket has replaced it as
                    // the current server socket.
                    while (!serverSocket.isClosed && ComputerFileDownloadServer.serverSocket === serverSocket) {
                        val socket = serverSocket.accept()
                        // Each client is recorded before its handler is queued, so the active set
                        // holds it while mode 19 runs.
                        ComputerFileDownloadServer.activeClients.add(socket)
                        ThreadPools.executeOnPool(DispatchTask(handler, socket, 19))
                    }
                } catch (exception: SocketException) {
                    if (!serverSocket.isClosed && ComputerFileDownloadServer.serverSocket === serverSocket) {
                        Logger.error("ComputerFileDownloadServer", "acceptConnections: socket failed.", exception)
                        ComputerFileDownloadServer.stopIfCurrent(serverSocket)
                    }
                } catch (exception: IOException) {
                    Logger.error("ComputerFileDownloadServer", "acceptConnections: accept failed.", exception)
                    ComputerFileDownloadServer.stopIfCurrent(serverSocket)
                }
            }
            23 -> {
                val callback = target as MagicActivityCallback
                // Delivers the running info as Success on the main thread after a successful
                // start.
                callback.invoke(Success(argument as RunningInfo))
            }

            24 -> {
                val callback = target as MagicActivityCallback
                // Unlike modes 20 and 23, the argument is already a LoginResult and is passed
                // without wrapping.
                callback.invoke(argument as LoginResult)
            }
            25 -> {
                val activity = target as LumaQAboutActivity
                val latestPolicies = argument as List<ai.ellalin.network.camera.CameraLegalPoliciesResponse.Policy>
                // Results arriving after the activity is finishing or destroyed are dropped.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    // An empty response falls back to the locally built policy list; the progress
                    // indicator is hidden either way.
                    activity.policies = latestPolicies.ifEmpty { activity.buildPolicies() }
                    activity.showProgress = false
                }
            }
            26 -> {
                val viewModel = target as LumaQRelightDebugImportActivity
                val outputPath = argument as String
                // Publishes the output path through the activity's message state.
                viewModel.messageState.value = outputPath
            }
            27 -> {
                val registry = target as RelightSyncHelper
                val entry = argument as CacheEntry
                // The memory cache is keyed by CacheKey, as PositionResolveTask reads it.
                @Suppress("UNCHECKED_CAST")
                ((registry.holder as ValueRegistry).entries as MutableMap<Any, Any>)[entry.key] = entry
            }
            28 -> {
                val repository = target as PositionRepository
                val key = argument as CacheKey
                // Deletes the file stored for this key; the Boolean result of delete is not
                // checked.
                repository.fileStore.fileFor(key).delete()
            }
            else -> {
                val handler = target as CameraAppVersionOffer?
                val controller = argument as UpdatePopupController
                // A null offer gives a null state and leads to onNoOffer.
                val offerState = handler?.let(::OfferState)
                if (offerState == null) {
                    controller.onNoOffer()
                } else if (!controller.isDismissed) {
                    controller.offerState = offerState
                    controller.refreshViews()
                    controller.show()
                }
            }
        }
    }
}
