package app.camera6

import ai.ellalin.lumaq.CameraCaptureActivity
import ai.ellalin.lumaq.R
import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.PaintDrawable
import android.graphics.drawable.shapes.RectShape
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import app.camera.overlay.ModeSelectionBorder
import app.camera3.CallbackDispatcher
import app.camera3.CameraInteractionHandler
import app.camera3.CameraModeListener
import app.camera3.ModeScrollTask
import app.postcard.CameraModeBar
import app.postcard.CameraModeDetailVisualMetrics
import app.postcard.GradientShaderFactory
import com.bumptech.glide.Glide
import eightbitlab.com.blurview.BlurTarget
import eightbitlab.com.blurview.BlurView
import io.flutter.plugin.editing.a_2
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/**
 * The camera mode sheet of the camera page: the mode panel over the overlay layer with its strip of
 * modes (opened by ControlClickListener 11), the mode options sheet (ControlClickListener 12) and
 * the detail page of a mode. [presentationState] holds the panel's PanelState2; every change is
 * told to [cameraListener].
 */
class CameraModeSheetController(
    @JvmField val activity: CameraCaptureActivity,
    @JvmField val interactionHandler: CameraInteractionHandler,
) {
    @JvmField val cameraListener = CameraModeListener(activity)
    @JvmField val presentationState = a_2(19, false).apply { b_4 = PanelState2.COLLAPSED }

    @JvmField var stripMetrics: CameraModeListLayoutMetrics? = null
    @JvmField var selectionBorder: ModeSelectionBorder? = null
    @JvmField var scrollView: HorizontalScrollView? = null
    @JvmField var modeStrip: LinearLayout? = null

    /** The mode panel while the sheet shows. */
    @JvmField var blurView: BlurView? = null

    /** The view the present and dismiss animations move. */
    @JvmField var activeSheet: View? = null

    /** The full-screen layer holding the panel; taps on it outside the panel close the sheet. */
    @JvmField var overlayRoot: View? = null

    /** The page's mode overlay layer while the sheet holds it. */
    @JvmField var overlayLayer: FrameLayout? = null

    @JvmField var optionsSheet: View? = null

    /** Run once after the sheet has collapsed (CallbackDispatcher 26). */
    @JvmField var dismissCallback: (() -> Any?)? = null
    @JvmField var pendingSelection: PendingSelection? = null

    /** An action waiting for the sheet to be collapsed. */
    @JvmField var pendingAction: (() -> Unit)? = null

    /** The detail page of a mode while it shows. */
    @JvmField var expandedPreviewContainer: View? = null

    /** A detail page on its way out; removed when its fade ends unless shown again meanwhile. */
    @JvmField var previousPreviewContainer: View? = null

    @Volatile
    @JvmField var detailShown = false

    /** The current mode state the options sheet edits. */
    val options: CameraModeRuntimeState
        get() = activity.cameraModeState

    /** The id of the current mode. */
    val currentMode: String
        get() = activity.cameraModeState.definition.id

    fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).roundToInt()

    fun isShowing(): Boolean = overlayRoot != null

    fun findSelectedMode(): CameraModeDefinition? = activity.cameraModeState?.definition

    /** Closes the sheet's other panels: the options sheet and the detail page. */
    fun hideOtherPanels() {
        closeOptionsSheet()
        removePreviewContainer()
    }

    fun setOverlayActive(active: Boolean) {
        overlayLayer = if (active) activity.findViewById(R.id.camera_mode_overlay_layer) else null
    }

    /** The height of the mode strip, also while the sheet is not built. */
    fun modeListHeightPx(): Int {
        val metrics = activity.resources.displayMetrics
        return (stripMetrics ?: computeShutterLayout(metrics.density, metrics.widthPixels)).listHeightPx
    }

    /** The bottom space the detail page's action bar keeps without a system inset. */
    fun bottomInsetPx(metrics: CameraModeDetailVisualMetrics): Int =
        dp((24 - metrics.actionBottomReductionDp).coerceAtLeast(0))

    /** Rebuilds the strip's items from the active modes, the current one highlighted. */
    fun refreshModeItems(animate: Boolean) {
        val strip = modeStrip ?: return
        val metrics = stripMetrics ?: return
        strip.removeAllViews()
        val current = currentMode
        CameraModeCatalog.activeFilters.forEachIndexed { index, definition ->
            val selected = definition.id == current
            val item = LinearLayout(activity)
            item.orientation = LinearLayout.VERTICAL
            item.gravity = Gravity.CENTER_HORIZONTAL
            item.contentDescription = definition.name
            val icon = ImageView(activity)
            icon.scaleType = ImageView.ScaleType.FIT_CENTER
            val iconRes = activity.resources.getIdentifier(definition.iconAssetName, "drawable", activity.packageName)
            if (iconRes != 0) icon.setImageResource(iconRes)
            val iconSize = minOf(metrics.itemWidthPx, dp(52))
            item.addView(icon, LinearLayout.LayoutParams(iconSize, iconSize))
            val name = TextView(activity)
            name.text = definition.name
            name.textSize = 11f
            name.setTextColor(Color.WHITE)
            name.maxLines = 1
            name.ellipsize = TextUtils.TruncateAt.END
            name.gravity = Gravity.CENTER
            name.alpha = if (selected) 1f else 0.6f
            val nameParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            nameParams.topMargin = dp(6)
            item.addView(name, nameParams)
            item.setOnClickListener { selectMode(definition) }
            val params = LinearLayout.LayoutParams(metrics.itemWidthPx, metrics.itemHeightPx)
            if (index > 0) params.marginStart = metrics.itemSpacingPx
            if (animate) item.alpha = 0f
            strip.addView(item, params)
            if (animate) item.animate().alpha(1f).setDuration(150L).start()
        }
    }

    /** Refreshes the strip of a showing sheet and brings the current mode into view. */
    fun refreshModeList(animate: Boolean) {
        if (!isShowing()) return
        refreshModeItems(animate)
        scrollToMode(null, animate)
    }

    /** Scrolls the strip to [modeId] (the current mode when null) and moves the selection border there. */
    fun scrollToMode(modeId: String?, animate: Boolean) {
        val scroller = scrollView ?: return
        val border = selectionBorder ?: return
        val metrics = stripMetrics ?: return
        val key = modeId ?: currentMode
        val index = CameraModeCatalog.activeFilters.indexOfFirst { it.id == key }
        if (index < 0) return
        scroller.post(ModeScrollTask(scroller, this, border, key, index, metrics, if (animate) ScrollPhase.SMOOTH else ScrollPhase.JUMP))
    }

    /** Makes [definition] the current mode; false when it already is. */
    fun selectMode(definition: CameraModeDefinition): Boolean {
        if (definition.id == currentMode) return false
        pendingSelection = PendingSelection(definition.id)
        try {
            cameraListener.onModeOptionsChanged(CameraModeCatalog.resolveFilter(definition))
        } finally {
            pendingSelection = null
        }
        refreshModeItems(false)
        scrollToMode(definition.id, true)
        return true
    }

    /**
     * Switches to the active mode after (LEFT) or before (RIGHT) the current one; returns the new
     * mode, or null when there is none in that direction.
     */
    fun swipeToAdjacentMode(direction: SwipeDirection): CameraModeDefinition? {
        val modes = CameraModeCatalog.activeFilters
        val index = modes.indexOfFirst { it.id == currentMode }
        val next = modes.getOrNull(if (direction == SwipeDirection.LEFT) index + 1 else index - 1) ?: return null
        return next.takeIf { selectMode(it) }
    }

    /** Starts closing a presenting or expanded sheet; finishDismiss ends it. */
    fun dismissModeOverlay() {
        val state = presentationState.b_4 as PanelState2
        if (state != PanelState2.PRESENTING && state != PanelState2.EXPANDED) return
        hideOtherPanels()
        presentationState.b_4 = PanelState2.DISMISSING
        cameraListener.onSheetStateChanged(PanelState2.DISMISSING)
        val panel = activeSheet
        if (panel == null || !ValueAnimator.areAnimatorsEnabled()) {
            finishDismiss()
            return
        }
        panel.animate().cancel()
        panel.animate().translationY(panel.height.toFloat()).alpha(0f).setDuration(200L)
            .withEndAction(ActionRunnable(this, 0)).start()
    }

    fun hide() = dismissModeOverlay()

    /** Removes the dismissed sheet's views, collapses the state and runs what waited for it. */
    fun finishDismiss() {
        if (presentationState.b_4 != PanelState2.DISMISSING) return
        overlayRoot?.let { (it.parent as? ViewGroup)?.removeView(it) }
        val overlay = overlayLayer
        setOverlayActive(false)
        if (overlay != null && overlay.childCount == 0) overlay.visibility = View.GONE
        overlayRoot = null
        activeSheet = null
        blurView = null
        modeStrip = null
        scrollView = null
        selectionBorder = null
        presentationState.u()
        cameraListener.onSheetStateChanged(PanelState2.COLLAPSED)
        dismissCallback?.also { dismissCallback = null }?.invoke()
        applyPendingState()
    }

    /**
     * Settles what a finished gesture left pending: a detail page dragged off screen is removed, and
     * an action queued for the collapsed sheet runs once.
     */
    fun applyPendingState() {
        val detail = expandedPreviewContainer
        if (detail != null && detail.translationY > 0f) removePreviewContainer()
        if (presentationState.b_4 == PanelState2.COLLAPSED) pendingAction?.also { pendingAction = null }?.invoke()
    }

    /**
     * Shows [content] as a sheet [height] px tall at the bottom of the overlay layer, over a scrim
     * (dimmed when [dimBackground]); a tap on the scrim closes it and runs [onDismiss].
     */
    fun showBottomSheet(content: View, height: Int, onDismiss: () -> Any?, dimBackground: Boolean): View {
        val overlay = activity.findViewById<FrameLayout>(R.id.camera_mode_overlay_layer)
        val scrim = FrameLayout(activity)
        if (dimBackground) scrim.setBackgroundColor(ColorUtils.setAlphaComponent(Color.BLACK, 102))
        scrim.isClickable = true
        scrim.setOnClickListener {
            closeOptionsSheet()
            onDismiss()
        }
        content.isClickable = true
        scrim.addView(content, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM))
        overlay.addView(scrim, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        overlay.visibility = View.VISIBLE
        overlay.alpha = 1f
        content.translationY = height.toFloat()
        content.animate().translationY(0f).setDuration(250L).start()
        return scrim
    }

    fun closeOptionsSheet() {
        val sheet = optionsSheet ?: return
        optionsSheet = null
        val overlay = sheet.parent as? ViewGroup
        overlay?.removeView(sheet)
        if (overlay != null && overlay.childCount == 0) overlay.visibility = View.GONE
    }

    /**
     * Adds a titled row of choices to [container]: each item is labelled by [label], [selected] is
     * highlighted, and a tap hands the item to [onSelected]. [spaced] sets the section apart from
     * the one above it.
     */
    fun addOptionSection(
        container: LinearLayout,
        title: String,
        items: List<*>,
        selected: Any?,
        label: (Any?) -> Any?,
        spaced: Boolean,
        onSelected: (Any?) -> Unit,
    ) {
        val heading = TextView(activity)
        heading.text = title
        heading.textSize = 13f
        heading.setTextColor(ColorUtils.setAlphaComponent(Color.WHITE, 153))
        val headingParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        headingParams.topMargin = dp(if (spaced) 20 else 8)
        container.addView(heading, headingParams)
        val row = LinearLayout(activity)
        row.orientation = LinearLayout.HORIZONTAL
        for (item in items) {
            val chip = TextView(activity)
            chip.text = label(item).toString()
            chip.textSize = 14f
            chip.gravity = Gravity.CENTER
            val isSelected = item == selected
            chip.setTextColor(if (isSelected) Color.BLACK else Color.WHITE)
            chip.setTypeface(Typeface.DEFAULT, if (isSelected) Typeface.BOLD else Typeface.NORMAL)
            chip.background = ModeSheetController.roundedBackground(
                dp(16).toFloat(),
                if (isSelected) Color.WHITE else ColorUtils.setAlphaComponent(Color.WHITE, 26),
            )
            chip.setPadding(dp(16), 0, dp(16), 0)
            chip.setOnClickListener { onSelected(item) }
            val chipParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(32))
            chipParams.marginEnd = dp(8)
            row.addView(chip, chipParams)
        }
        val rowParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        rowParams.topMargin = dp(8)
        container.addView(row, rowParams)
    }

    /**
     * Shows the detail page of [definition] over the overlay layer: its name, descriptions and sample photos, a
     * close button and the mode bar with the import and shoot actions. It can be dragged down to
     * close.
     */
    fun showDetailOverlay(definition: CameraModeDefinition) {
        removePreviewContainer()
        val overlay = activity.findViewById<FrameLayout>(R.id.camera_mode_overlay_layer)
        val visualMetrics = CameraModeDetailVisualMetrics(48, 20f, 24, 14f, 8, 16f, 0)
        val page = FrameLayout(activity)
        page.isClickable = true
        page.background = PaintDrawable().apply {
            shape = RectShape()
            shaderFactory = GradientShaderFactory(this@CameraModeSheetController, 1)
        }
        val scroll = NestedScrollView(activity)
        scroll.clipToPadding = false
        val content = LinearLayout(activity)
        content.orientation = LinearLayout.VERTICAL
        val title = TextView(activity)
        title.text = definition.name
        title.textSize = visualMetrics.titleTextSizeSp
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        title.setTextColor(Color.WHITE)
        content.addView(title)
        for (text in listOf(definition.sceneDescription, definition.detailDescription, definition.tags.joinToString("  ") { "#$it" })) {
            if (text.isEmpty()) continue
            val line = TextView(activity)
            line.text = text
            line.textSize = visualMetrics.descriptionTextSizeSp
            line.setTextColor(ColorUtils.setAlphaComponent(Color.WHITE, 204))
            val lineParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            lineParams.topMargin = dp(12)
            content.addView(line, lineParams)
        }
        // The mode's sample photos; a photo that can't load shows a plain grey placeholder.
        for (url in definition.sampleImageUrls) {
            val sample = ImageView(activity)
            sample.scaleType = ImageView.ScaleType.CENTER_CROP
            sample.contentDescription = activity.getString(R.string.camera_mode_sample_photos)
            val sampleParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(240))
            sampleParams.topMargin = dp(12)
            content.addView(sample, sampleParams)
            Glide.with(sample).load(url).error(ModeSheetController.roundedBackground(dp(12).toFloat(), Color.rgb(110, 110, 118))).into(sample)
        }
        scroll.addView(content)
        page.addView(scroll, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val handle = View(activity)
        page.addView(handle, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(96), Gravity.BOTTOM))
        val bar = CameraModeBar(
            activity,
            definition,
            activity.findViewById<BlurTarget>(R.id.target),
            visualMetrics,
            PanelActionCallback { ActionFunction(this, 1).invoke() },
            PanelActionCallback {
                ActionFunction(this, 0).invoke()
                dismissModeOverlay()
            },
        )
        page.addView(bar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        val close = ImageView(activity)
        close.setImageResource(R.drawable.ios_icons_close)
        close.contentDescription = activity.getString(R.string.common_close)
        close.setPadding(dp(visualMetrics.closeVisualInsetDp), dp(visualMetrics.closeVisualInsetDp), dp(visualMetrics.closeVisualInsetDp), dp(visualMetrics.closeVisualInsetDp))
        close.setOnClickListener { dismissDetailOverlay() }
        page.addView(close, FrameLayout.LayoutParams(dp(40), dp(40), Gravity.TOP or Gravity.END))
        ViewCompat.setOnApplyWindowInsetsListener(page, InsetsPaddingListener(this, visualMetrics, close, content, bar, handle, scroll))
        val screenHeight = activity.resources.displayMetrics.heightPixels
        scroll.setOnTouchListener(SwipeDismissTouchListener(Ref.FloatRef(), Ref.BooleanRef(), scroll, this, page, screenHeight))
        overlay.addView(page, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        overlay.visibility = View.VISIBLE
        overlay.alpha = 1f
        ViewCompat.requestApplyInsets(page)
        page.alpha = 0f
        page.animate().alpha(1f).setDuration(180L).start()
        expandedPreviewContainer = page
        detailShown = true
    }

    fun dismissDetailOverlay() = dismissPreviewAnimated(null)

    /** Removes the detail page at once. */
    fun removePreviewContainer() {
        val container = expandedPreviewContainer ?: return
        expandedPreviewContainer = null
        detailShown = false
        cancelAndRemoveView(container)
    }

    /** Fades the detail page out, then removes it and runs [after]; with no page [after] runs at once. */
    fun dismissPreviewAnimated(after: (() -> Any?)?) {
        val container = expandedPreviewContainer
        if (container == null) {
            after?.invoke()
            return
        }
        expandedPreviewContainer = null
        detailShown = false
        previousPreviewContainer = container
        container.animate().cancel()
        container.animate().alpha(0f).setDuration(180L).withEndAction {
            if (previousPreviewContainer === container) {
                cancelAndRemoveView(container)
                previousPreviewContainer = null
                after?.invoke()
            }
        }.start()
    }

    companion object {
        /** Stops the view's animation and takes it out of its parent. */
        @JvmStatic
        fun cancelAndRemoveView(view: View) {
            view.animate().cancel()
            (view.parent as? ViewGroup)?.removeView(view)
        }
    }
}
