/*
 * Routes a click to one of about twenty camera-screen actions, chosen by the actionId fixed at
 * construction. Each branch reads and writes state on host.activity and most branches call
 * noteInteraction(true) before acting. Many branches also send an AnalyticsTracker event that
 * reflects the state after the toggle. Branch 11 builds the mode-selection sheet entirely in code,
 * installs it in the overlay layer and slides it up. Branch 12 builds the output options bottom
 * sheet, but only when there is something to choose.
 */
package app.camera6

import ai.ellalin.lumaq.CameraCaptureActivity
import ai.ellalin.lumaq.R

import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils

import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.blur.BlurSupport
import app.camera.CameraPolicy
import app.camera.overlay.ModeSelectionBorder
import app.camera3.CallbackDispatcher
import app.camera3.CameraInteractionHandler
import app.gallery.FilterPanelTapListener
import app.lumaq.support.LumaUtils
import app.postcard.ValueMapper
import app.util.Logger
import app.util.ToastUtils

import eightbitlab.com.blurview.BlurView

import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/**
 * One class serves many buttons: each view gets its own instance with a different actionId, and
 * that id picks the branch in onClick. The view argument is never read, so the same instance works
 * for any view.
 */
class ControlClickListener(val host: CameraInteractionHandler, val actionId: Int) : android.view.View.OnClickListener {
    override fun onClick(view: android.view.View?) {
        when (actionId) {
            // Flips autoExposure, then redraws the exposure UI. Auto exposure is applied again
            // only when the toggle lands on true, and the event carries the new value.
            0 -> { val a = host.activity; a.markChange("exposure_changed"); a.noteInteraction(true); a.autoExposure = !a.autoExposure; a.updateExposureUi(); if (a.autoExposure) { a.applyAutoExposure() }; AnalyticsTracker.trackWithProperties(AnalyticsEvent.AUTO_EXPOSURE_TOGGLE_CLICK, AnalyticsTracker.buildProperties("is_auto_exposure", a.autoExposure)) }
            // The shutter event is tracked only when canTakePhoto() allows a capture, but panels
            // are dismissed and takePhoto() is called either way.
            1 -> { val a = host.activity; if (a.canTakePhoto()) { AnalyticsTracker.track(AnalyticsEvent.SHUTTER_CLICK) }; a.dismissPanels(); a.takePhoto() }
            2 -> { val a = host.activity; AnalyticsTracker.track(AnalyticsEvent.MORE_PANEL_CLOSE_CLICK); a.morePanelController.collapsePanel() }
            // Panel mode 2 toggles back to 1. The event is chosen from the mode before the switch,
            // so opening logs the entry event and closing logs the close event.
            3 -> { val a = host.activity; a.noteInteraction(true); AnalyticsTracker.track(if (a.panelMode == 2) AnalyticsEvent.COLOR_PANEL_CLOSE_CLICK else AnalyticsEvent.COLOR_PANEL_ENTRY_CLICK); a.setPanelMode(if (a.panelMode == 2) 1 else 2) }
            4 -> { val a = host.activity; a.noteInteraction(true); AnalyticsTracker.track(AnalyticsEvent.SANDBOX_ALBUM_CLICK); a.openSandboxAlbum() }
            5 -> { val a = host.activity; a.noteInteraction(true); CameraCaptureActivity.openPreviewSettings(a) }
            6 -> { val a = host.activity; a.noteInteraction(true); ToastUtils.showToastResource(a, R.string.reserved_function_2_developing) }
            7 -> {
                val a = host.activity
                a.noteInteraction(true)
                // The support check runs only while flashChecked is false. In that state, a
                // missing controller, a front-facing lens or no flash hardware shows a toast and
                // leaves without changing flashMode.
                if (!a.flashChecked && (a.cameraController == null || a.cameraController.isFrontFacing || a.flashHardware == null)) {
                    ToastUtils.showToast(a, "Flash not supported", 0)
                    return
                }
                // Only "on" becomes "off"; any other value, including "off" or anything else
                // stored there, becomes "on". The new mode is pushed to the controller after the
                // icon is refreshed.
                a.markChange("flash_changed"); a.flashMode = if ("on" == a.flashMode) "off" else "on"; a.refreshFlashUi(); a.cameraController.setFlashMode(a.flashMode)
                AnalyticsTracker.trackWithProperties(AnalyticsEvent.FLASH_CLICK, AnalyticsTracker.buildProperties("flash_status", a.flashMode))
            }
            8 -> {
                val a = host.activity
                a.noteInteraction(true)
                // Cycles 0 → 3 → 10 → 0. Any value outside that cycle, such as 5, resets to 0.
                a.timerSeconds = when (a.timerSeconds) { 0 -> 3; 3 -> 10; else -> 0 }
                val secs = a.timerSeconds
                // Copies the new value into LumaUtils.timerSeconds. The guard keeps it limited to
                // 3, 10 or 0.
                LumaUtils.timerSeconds = if (secs == 3 || secs == 10) secs else 0
                // The icon is chosen from the same value, so the icon and both stored timer fields
                // agree after each tap.
                a.timerView.setImageResource(when (secs) { 3 -> R.drawable.ios_icon_countdown_3; 10 -> R.drawable.ios_icon_countdown_10; else -> R.drawable.ios_icon_countdown_none })
                a.updateTimerUi(); AnalyticsTracker.trackWithProperties(AnalyticsEvent.TIMER_CLICK, AnalyticsTracker.buildProperties("timer_seconds", a.timerSeconds))
            }
            // Same shutter path as action 1, for a second trigger view.
            9 -> { val a = host.activity; if (a.canTakePhoto()) { AnalyticsTracker.track(AnalyticsEvent.SHUTTER_CLICK) }; a.dismissPanels(); a.takePhoto() }
            10 -> { CameraCaptureActivity.switchLens(host.activity) }
            11 -> {
                val h = host; val a = h.activity; a.noteInteraction(true); h.activity.dismissPanels()
                val current = h.activity
                Logger.debug("CameraCaptureActivity", "cameraModeSelection: open sheet current=" + current.cameraModeLabel(current.cameraMode) + ", camera=" + h.activity.cameraLabel())
                AnalyticsTracker.track(AnalyticsEvent.FILTER_CLICK)
                val sheet = h.activity.modeSheet
                val stateHolder = sheet.presentationState
                // Only open the mode sheet when it is fully collapsed
                if (stateHolder.b_4 == PanelState2.COLLAPSED) {
                    // The state is marked as presenting before any view is built, so a second tap
                    // during setup or animation fails the collapsed check above and does nothing.
                    stateHolder.b_4 = PanelState2.PRESENTING
                    sheet.hideOtherPanels()
                    val activity = sheet.activity
                    val overlay = activity.findViewById<FrameLayout>(R.id.camera_mode_overlay_layer)
                    // A view that has not been laid out yet reports height 0. In that case the
                    // display metrics are used instead, and the same fallback is used for the
                    // width.
                    val screenHeight = activity.findViewById<View>(R.id.root_container).height.takeIf { it > 0 } ?: activity.resources.displayMetrics.heightPixels
                    val screenWidth = overlay.width.takeIf { it > 0 } ?: activity.resources.displayMetrics.widthPixels
                    val density = activity.resources.displayMetrics.density
                    // Panel height scales with screen width (393dp reference), at least 204dp, capped by screen height
                    val panelHeight = minOf(screenHeight, ((minOf(1.0f, screenWidth / density / 393.0f) * 234.0f).coerceAtLeast(204.0f) * density).roundToInt())
                    // The strip metrics must be stored here, because requireNotNull reads them
                    // back below to size the strip, the padding and the selection border.
                    sheet.stripMetrics = computeShutterLayout(activity.resources.displayMetrics.density, screenWidth)
                    val touchSlop = ViewConfiguration.get(activity).scaledTouchSlop
                    val touchDensity = activity.resources.displayMetrics.density
                    // These mutable boxes are handed to the touch listener so it can keep drag
                    // state, start position and pointer id between separate touch events.
                    val dragging = Ref.BooleanRef()
                    val startX = Ref.FloatRef()
                    val startY = Ref.FloatRef()
                    val pointerId = Ref.IntRef()
                    // The full-screen dismiss layer sits behind the panel. Taps outside the panel
                    // land here and go to ModeSheetClickListener action 0, and touches go through
                    // the drag listener.
                    val dismissLayer = FrameLayout(activity)
                    dismissLayer.isClickable = true
                    dismissLayer.isFocusable = true
                    dismissLayer.contentDescription = activity.getString(R.string.camera_mode_panel_dismiss)
                    dismissLayer.setOnClickListener(ModeSheetClickListener(sheet, 0))
                    dismissLayer.setOnTouchListener(ModeSheetTouchListener(sheet, dragging, pointerId, startX, startY, touchSlop, touchDensity))
                    val metrics = requireNotNull(sheet.stripMetrics)
                    val stripHeight = metrics.listHeightPx
                    val panel = BlurView(activity)
                    BlurSupport.setup(activity, panel)
                    panel.background = ContextCompat.getDrawable(activity, R.drawable.bg_more_panel)
                    panel.isClickable = true
                    panel.isFocusable = true
                    // The panel is clickable and has its own listener, so taps on its empty areas
                    // are consumed there. They do not fall through to the dismiss layer.
                    panel.setOnClickListener(FilterPanelTapListener(0))
                    val content = FrameLayout(activity)
                    // An alpha of 77 out of 255 gives a tint of roughly 30% opacity over the
                    // blurred background.
                    content.background = ModeSheetController.roundedBackground(0.0f, ColorUtils.setAlphaComponent(Color.rgb(18, 18, 24), 77))
                    panel.addView(content, FrameLayout.LayoutParams(-1, -1))
                    val title = TextView(activity)
                    title.text = activity.getString(R.string.camera_mode_style)
                    title.textSize = 14.0f
                    title.setTypeface(Typeface.DEFAULT, 1)
                    title.setTextColor(-1)
                    title.gravity = 16
                    val titleParams = FrameLayout.LayoutParams(sheet.dp(160), sheet.dp(28), 8388659)
                    titleParams.leftMargin = sheet.dp(16)
                    titleParams.topMargin = sheet.dp(13)
                    content.addView(title, titleParams)
                    val sampleButton = LinearLayout(activity)
                    sampleButton.orientation = 0
                    sampleButton.gravity = 17
                    val sampleBackground = ColorUtils.setAlphaComponent(-1, 15)
                    sampleButton.background = ModeSheetController.roundedBackground(sheet.dp(14).toFloat(), sampleBackground)
                    sampleButton.setPadding(sheet.dp(12), 0, sheet.dp(12), 0)
                    sampleButton.isClickable = true
                    sampleButton.isFocusable = true
                    // The sample button, import button and switch button use sheet actions 1, 2
                    // and 3, and the dismiss layer uses 0.
                    sampleButton.setOnClickListener(ModeSheetClickListener(sheet, 1))
                    val sampleIcon = ImageView(activity)
                    sampleIcon.tag = "camera_mode_sample_icon"
                    val fitCenter = ImageView.ScaleType.FIT_CENTER
                    sampleIcon.scaleType = fitCenter
                    sampleButton.addView(sampleIcon, LinearLayout.LayoutParams(sheet.dp(24), sheet.dp(24)))
                    val sampleLabel = TextView(activity)
                    sampleLabel.text = activity.getString(R.string.camera_mode_sample_photos)
                    sampleLabel.textSize = 12.0f
                    sampleLabel.setTextColor(-1)
                    sampleLabel.maxLines = 1
                    sampleLabel.ellipsize = TextUtils.TruncateAt.END
                    val labelParams = LinearLayout.LayoutParams(-2, -2)
                    labelParams.marginStart = sheet.dp(4)
                    sampleButton.addView(sampleLabel, labelParams)
                    val sampleParams = FrameLayout.LayoutParams(-2, sheet.dp(28), 8388661)
                    sampleParams.rightMargin = sheet.dp(16)
                    sampleParams.topMargin = sheet.dp(12)
                    content.addView(sampleButton, sampleParams)
                    val modeStrip = LinearLayout(activity)
                    modeStrip.orientation = 0
                    modeStrip.gravity = 48
                    modeStrip.clipChildren = false
                    modeStrip.clipToPadding = false
                    val edgePadding = metrics.horizontalPaddingPx
                    modeStrip.setPadding(edgePadding, 0, edgePadding, 0)
                    val stripContainer = FrameLayout(activity)
                    stripContainer.clipChildren = false
                    stripContainer.clipToPadding = false
                    stripContainer.addView(modeStrip, FrameLayout.LayoutParams(-2, stripHeight, 8388659))
                    // The border draws over stripContainer, not modeStrip, and both containers
                    // turn off clipping so the border and the items can draw past their bounds.
                    sheet.selectionBorder = ModeSelectionBorder(stripContainer, metrics)
                    val scroller = HorizontalScrollView(activity)
                    scroller.isHorizontalScrollBarEnabled = false
                    scroller.clipChildren = false
                    scroller.clipToPadding = false
                    scroller.overScrollMode = 2
                    scroller.addView(stripContainer, ViewGroup.LayoutParams(-2, stripHeight))
                    val scrollerParams = FrameLayout.LayoutParams(-1, stripHeight, 48)
                    scrollerParams.topMargin = sheet.dp(52)
                    content.addView(scroller, scrollerParams)
                    // The scroller and strip are stored on the sheet so refreshModeItems and
                    // scrollToMode below can fill the strip and position it.
                    sheet.scrollView = scroller
                    sheet.modeStrip = modeStrip
                    val panelDensity = activity.resources.displayMetrics.density
                    // Places the bottom buttons below the strip, but never closer than 8 dp to the
                    // edge. Example: at density 2.75 with panel 643 px and strip 300 px, 643 − 300
                    // − 283 = 60 px, which beats the 22 px floor.
                    val buttonBottomMargin = maxOf((8.0f * panelDensity).roundToInt(), panelHeight - stripHeight - (panelDensity * 103.0f).roundToInt())
                    val importButton = ImageView(activity)
                    importButton.setImageResource(R.drawable.ios_icon_reserved_func1)
                    importButton.scaleType = fitCenter
                    importButton.setPadding(sheet.dp(4), sheet.dp(4), sheet.dp(4), sheet.dp(4))
                    importButton.contentDescription = activity.getString(R.string.album_import_title)
                    importButton.isClickable = true
                    importButton.isFocusable = true
                    importButton.setOnClickListener(ModeSheetClickListener(sheet, 2))
                    importButton.tag = "camera_mode_panel_import"
                    // The rotation is copied from the matching main-screen button, so the sheet's
                    // icon shows the same turn as that button.
                    importButton.rotation = activity.findViewById<View>(R.id.btn_reserved_import).rotation
                    val importParams = FrameLayout.LayoutParams(sheet.dp(48), sheet.dp(48), 8388691)
                    importParams.leftMargin = sheet.dp(24)
                    importParams.bottomMargin = buttonBottomMargin
                    content.addView(importButton, importParams)
                    val switchButton = ImageView(activity)
                    switchButton.setImageResource(R.drawable.ios_icon_lens_flip)
                    switchButton.scaleType = fitCenter
                    switchButton.setPadding(sheet.dp(4), sheet.dp(4), sheet.dp(4), sheet.dp(4))
                    switchButton.contentDescription = activity.getString(R.string.switch_camera)
                    switchButton.isClickable = true
                    switchButton.isFocusable = true
                    switchButton.setOnClickListener(ModeSheetClickListener(sheet, 3))
                    switchButton.tag = "camera_mode_panel_switch"
                    // The rotation is copied from the main switch button for the same reason.
                    switchButton.rotation = activity.findViewById<View>(R.id.btn_switch).rotation
                    val switchParams = FrameLayout.LayoutParams(sheet.dp(48), sheet.dp(48), 8388693)
                    switchParams.rightMargin = sheet.dp(24)
                    switchParams.bottomMargin = buttonBottomMargin
                    content.addView(switchButton, switchParams)
                    panel.layoutParams = ViewGroup.LayoutParams(-1, panelHeight)
                    sheet.blurView = panel
                    sheet.activeSheet = panel
                    dismissLayer.addView(panel, FrameLayout.LayoutParams(-1, panelHeight, 80))
                    // Clears whatever the overlay held before, so only this dismiss layer and its
                    // panel are shown.
                    overlay.removeAllViews()
                    overlay.addView(dismissLayer, FrameLayout.LayoutParams(-1, -1))
                    overlay.visibility = 0
                    overlay.alpha = 1.0f
                    sheet.overlayRoot = dismissLayer
                    sheet.setOverlayActive(true)
                    // Listeners are told about the presenting state first. They hear from the
                    // sheet again once it is fully shown.
                    sheet.cameraListener.onSheetStateChanged(sheet.presentationState.b_4 as PanelState2)
                    // The sheet keeps this dispatcher (action 26) as its dismissCallback.
                    sheet.dismissCallback = CallbackDispatcher(sheet, 26)
                    sheet.refreshModeItems(true)
                    sheet.scrollToMode(null, false)
                    // The panel starts one full height below its resting place and fully
                    // transparent, so the animation below slides and fades it in.
                    panel.translationY = panelHeight.toFloat()
                    panel.alpha = 0.0f
                    // With animators turned off, the end state is set directly and listeners are
                    // told here. In the animated branch, ActionRunnable(sheet, 1) runs when the animation
                    // ends.
                    if (!ValueAnimator.areAnimatorsEnabled()) {
                        panel.translationY = 0.0f
                        panel.alpha = 1.0f
                        sheet.presentationState.u()
                        sheet.cameraListener.onSheetStateChanged(sheet.presentationState.b_4 as PanelState2)
                    } else {
                        panel.animate().translationY(0.0f).alpha(1.0f)
                            .setInterpolator(AccelerateDecelerateInterpolator()).setDuration(250L)
                            .withEndAction(ActionRunnable(sheet, 1)).start()
                    }
                }
            }
            12 -> {
                val a = host.activity; a.noteInteraction(true); a.dismissPanels()
                val sheet = a.modeSheet
                val activity = sheet.activity
                // Both the guard and the section list fall back to DEFAULT_OUTPUT_RATIOS when the
                // mode defines no ratios.
                val config = sheet.options.definition
                // Only show the options sheet when there is something to choose
                if (config.supportedOutputRatios.ifEmpty { CameraModeDefinition.DEFAULT_OUTPUT_RATIOS }.size > 1 || config.supportedLuts.size > 1) {
                    sheet.hideOtherPanels()
                    // Any options sheet that is already open is closed before a new one is built,
                    // so two never stack.
                    sheet.closeOptionsSheet()
                    val sheetColor = Color.rgb(33, 33, 33)
                    val container = LinearLayout(activity)
                    container.orientation = 1
                    container.background = ModeSheetController.roundedBackground(sheet.dp(16).toFloat(), sheetColor)
                    container.clipToOutline = true
                    container.setPadding(0, sheet.dp(8), 0, 0)
                    val handle = View(activity)
                    val handleColor = ColorUtils.setAlphaComponent(-1, 77)
                    handle.background = ModeSheetController.roundedBackground(sheet.dp(3).toFloat(), handleColor)
                    val handleParams = LinearLayout.LayoutParams(sheet.dp(36), sheet.dp(5))
                    handleParams.gravity = 1
                    handle.layoutParams = handleParams
                    container.addView(handle)
                    val sections = LinearLayout(activity)
                    sections.orientation = 1
                    sections.setPadding(sheet.dp(20), 0, sheet.dp(20), 0)
                    val scroll = ScrollView(activity)
                    scroll.isVerticalScrollBarEnabled = false
                    scroll.addView(sections)
                    val scrollParams = LinearLayout.LayoutParams(-1, -2)
                    scrollParams.topMargin = sheet.dp(12)
                    container.addView(scroll, scrollParams)
                    val ratios = sheet.options.definition.supportedOutputRatios.ifEmpty { CameraModeDefinition.DEFAULT_OUTPUT_RATIOS }
                    if (ratios.size > 1) {
                        // A section is added only when it offers more than one choice. With two
                        // LUTs and one ratio, only the second section appears.
                        sheet.addOptionSection(sections, "\u6bd4\u4f8b", ratios, sheet.options.outputRatio, ValueMapper(17), false, OptionSelectedListener(sheet, 0))
                    }
                    if (sheet.options.definition.supportedLuts.size > 1) {
                        val options = sheet.options
                        sheet.addOptionSection(sections, "\u8272\u5f69\u914d\u7f6e", options.definition.supportedLuts, options.lut, ValueMapper(18), true, OptionSelectedListener(sheet, 1))
                    }
                    val bottomPadding = sheet.dp(20)
                    // Bottom padding is set after the sections are added, and the existing left,
                    // top and right padding are kept.
                    container.setPadding(container.paddingLeft, container.paddingTop, container.paddingRight, bottomPadding)
                    val heightDp = activity.resources.displayMetrics.heightPixels / activity.resources.displayMetrics.density
                    // Height follows the screen height in dp. Example: 2400 px at density 2.75 is
                    // about 873 dp, which falls between the limits and gives 277 dp. At 700 dp or
                    // less it gives 256 dp, and at 900 dp or more it gives 304 dp.
                    sheet.optionsSheet = sheet.showBottomSheet(container, sheet.dp(if (heightDp <= 700.0f) 256 else if (heightDp >= 900.0f) 304 else 277), CallbackDispatcher(sheet, 27), true)
                }
            }
            13 -> { val a = host.activity; a.noteInteraction(true); a.setPanelMode(if (a.panelMode == 3) 1 else 3) }
            14 -> {
                val a = host.activity
                // The whole branch runs only when the controller reports a lens that is not front
                // facing; otherwise the tap does nothing.
                if (!a.cameraController.isFrontFacing) {
                    a.noteInteraction(true)
                    // The 1.001 tolerance treats any stored zoom near 1.0 as off, so the toggle
                    // moves between 1.0 and 1.2.
                    val target = if (a.frontZoom > 1.001f) 1.0f else 1.2f
                    val prev = a.cameraController.zoomState.zoom
                    // A change is recorded only when the camera's current zoom differs from the
                    // target.
                    if (prev.compareTo(target) != 0) { a.markChange("front_zoom_changed") }
                    // The target passes through normalizeZoom before it is stored, and the stored
                    // value is then sent to the camera, so the two match.
                    a.frontZoom = a.normalizeZoom(target); a.applyZoomUi(); a.cameraController.setZoom(a.frontZoom)
                    AnalyticsTracker.trackWithProperties(AnalyticsEvent.SWITCH_FRONT_WIDE_CLICK, AnalyticsTracker.buildProperties("front_wide_status", if (a.frontZoom > 1.001f) "on" else "off"))
                }
            }
            15 -> {
                val a = host.activity; a.noteInteraction(true); a.resetExposure()
                AnalyticsTracker.track(if (a.panelMode == 4) AnalyticsEvent.EXPOSURE_PANEL_CLOSE_CLICK else AnalyticsEvent.EXPOSURE_PANEL_ENTRY_CLICK)
                a.setPanelMode(if (a.panelMode == 4) 1 else 4)
            }
            16 -> {
                val h = host; val a = h.activity; a.markChange("white_balance_changed"); a.noteInteraction(true)
                // Whitebalance mode 1 switches to 0 with manual white balance. Any other mode
                // switches to 1 and enables automatic white balance.
                if (a.whiteBalanceMode == 1) {
                    a.markAwbDisabled("auto_disabled"); a.whiteBalanceMode = 0; a.applyWhiteBalanceMode()
                    // The override kelvin is passed only while kelvinOverride is set; otherwise 0
                    // is passed.
                    val boost = if (a.kelvinOverride) a.overrideKelvin else 0
                    a.whiteBalancePanel.setKelvinReturnAnchor(a.kelvinAnchor)
                    val controller = a.cameraController
                    val anchor = a.kelvinAnchor
                    val huawei = CameraPolicy.isHuawei()
                    controller.manualWbRequested = true
                    // The current wbMode is saved before setManualWhiteBalance runs, so it holds
                    // the mode that was in force before the manual call.
                    controller.wbModeBeforeManual = controller.wbMode
                    controller.setManualWhiteBalance(anchor, boost, huawei, "auto_ui_disabled")
                    a.setWhiteBalanceUi(false)
                } else {
                    // The snapshot returned by enableAutoWhiteBalance is kept on the activity.
                    a.whiteBalanceMode = 1; a.prepareWhiteBalance(); a.whiteBalanceSnapshot = a.cameraController.enableAutoWhiteBalance(); a.setWhiteBalanceUi(true)
                    // With the colour panel open, the label and pad follow the camera's estimate again (the poll ended when the mode left Auto).
                    a.mainHandler.post(app.camera3.PreviewPollingTask(a, 0))
                }
                // The event reports whether mode 1 is in force after the toggle.
                AnalyticsTracker.trackWithProperties(AnalyticsEvent.AWB_TOGGLE_CLICK, AnalyticsTracker.buildProperties("is_auto_white_balance", a.whiteBalanceMode == 1))
            }
            // Switches to preset mode 2 with 5500 K. Tapping again while already in mode 2 changes
            // nothing, but the event is still tracked.
            17 -> { val a = host.activity; a.noteInteraction(true); if (a.whiteBalanceMode != 2) { a.markChange("white_balance_changed"); a.whiteBalanceMode = 2; a.applyWhiteBalanceMode(); a.applyKelvin(5500, 8, false) }; AnalyticsTracker.track(AnalyticsEvent.OUTDOOR_AWB_TOGGLE_CLICK) }
            // Switches to preset mode 3 with 3200 K, with the same rule: a repeat tap only logs
            // the event.
            18 -> { val a = host.activity; a.noteInteraction(true); if (a.whiteBalanceMode != 3) { a.markChange("white_balance_changed"); a.whiteBalanceMode = 3; a.applyWhiteBalanceMode(); a.applyKelvin(3200, 0, false) }; AnalyticsTracker.track(AnalyticsEvent.INDOOR_AWB_TOGGLE_CLICK) }
            // Closes the colour panel by returning to panel mode 1 without toggling.
            19 -> { val a = host.activity; a.noteInteraction(true); AnalyticsTracker.track(AnalyticsEvent.COLOR_PANEL_CLOSE_CLICK); a.setPanelMode(1) }
            else -> { val a = host.activity; a.noteInteraction(true); AnalyticsTracker.track(AnalyticsEvent.EXPOSURE_PANEL_CLOSE_CLICK); a.setPanelMode(1) }
        }
    }
}
