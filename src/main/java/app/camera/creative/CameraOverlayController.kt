/*
 * Runs a collapsible creative-effects panel over the camera preview. The panel is a container
 * holding a blur layer with a Flutter engine view on top, plus an entry bar that travels to and
 * from a 40dp strip at the container's bottom. expand() brings the container on screen clipped to
 * that strip and moves the entry bar onto it. notifyShowIfReady() then sends "show" once every
 * gate holds, and reveal() widens the clip to the whole container. collapseThen() runs the reverse
 * and queues callers' actions until it ends, resetState() parks everything off screen, and
 * setUpOverlay()/tearDown() build and release the engine, host APIs and method channel.
 */
package app.camera.creative

import ai.ellalin.lumaq.CameraCaptureActivity
import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.diagnostics.TaggedRunnable
import ai.ellalin.lumaq.ui.widgets.MainPagePreviewSwipeHintView
import android.animation.ValueAnimator
import android.graphics.Rect
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import app.album.CameraUtils
import app.camera.SwipeHintController
import app.camera.overlay.PlatformViewRegistry
import app.camera2.AppHostApiSetup
import app.camera2.AppHostApiV2Setup
import app.camera2.CameraCreativeEffectV3
import app.camera2.CameraCreativeHostApi
import app.camera2.CameraCreativeV3HostSetup
import app.camera2.CameraCreativeV4HostSetup
import app.camera2.MaterialHostApiSetup
import app.camera3.CameraActionRunnable
import app.camera3.ConditionSupplier
import app.camera3.ResultConsumer
import app.dart.DartEntrypointConfig
import app.devicemodel.RelightSyncHelper
import app.onboarding.AlignmentBackend
import app.palette.PostcardPaletteController
import app.prefs.SharedPrefsCache
import app.view.bridge.BridgeView
import app.view.bridge.OpaqueBridgeView
import codec.EnvelopeCodec
import app.camera6.OverlayControl
import eightbitlab.com.blurview.BlurView

class CameraOverlayController(
  val activity: CameraCaptureActivity,
  val container: FrameLayout,
  val entryBar: ImageView,
  val swipeHint: MainPagePreviewSwipeHintView,
  swipeHintFrequency: PostcardPaletteController,
  val isHomeVisible: ConditionSupplier,
  effectListener: ResultConsumer,
  animalActivationListener: CameraActionRunnable,
  animalAvailable: ConditionSupplier,
) {
  /**
   * Run at the end of each resetState(), which startFallback(), tearDown() and the unanimated
   * collapse paths all call.
   */
  var onHidden: CameraActionRunnable? = null
  val swipeHintFrequency: OverlayControl = swipeHintFrequency
  val swipeHintHelper: SwipeHintController = SwipeHintController(swipeHint)
  val controller: CreativeCameraController
  var flutterView: BridgeView? = null
  var engine: PlatformViewRegistry? = null
  var methodChannel: RelightSyncHelper? = null
  var blurView: BlurView? = null
  /**
   * Actions queued by collapseThen(); they wait for the running collapse and are drained together
   * by runPendingActions().
   */
  val pendingActions = ArrayList<() -> Unit>()
  /**
   * True from the start of a collapse until runPendingActions(); while set, further collapseThen()
   * calls only queue their action.
   */
  var isCollapsing = false
  /**
   * Set when a reveal finishes; maybeShowSwipeHint() shows the hint only while it holds.
   */
  var isSwipeHintPending = false
  var effectListenerRef: ResultConsumer? = null
  val outlineProvider = OverlayOutlineProvider(this, 0)
  val hideRunnable = OverlayAction(this, 4)
  /**
   * Whether the blur layer should update live; a deferred layout listener reads it when it fires,
   * so the value at layout time is what gets applied.
   */
  var isBlurEnabled: Boolean = false
  var isReady: Boolean = false
  /** The device rotation in degrees, kept while the channel is not ready to be told. */
  var orientation = 0
  /**
   * isVisible, isEntryReady, isReady and isChannelNotified together gate the single "show" call in
   * notifyShowIfReady().
   */
  var isVisible: Boolean = false
  var isShown = false
  var overlayState = 0

  init {
    val bridgeConsumer = BitmapGl()
    this.controller = CreativeCameraController(com.google.mediapipe.tasks.core.c_2(this, effectListener, 2), SelectionChangedListener(this, 0), bridgeConsumer, SelectionChangedListener(this, 1), animalActivationListener, animalAvailable, CleanupRunnable(this, 0))
  }

  /**
   * The clip animation of the current collapse or reveal; end listeners compare against it so a
   * replaced animator's end is ignored.
   */
  var sliderAnimator: ValueAnimator? = null
  var entryAnimator: ViewPropertyAnimator? = null
  var isEntryReady = false
  /**
   * Keeps "show" from being sent again until resetState() clears it.
   */
  var isChannelNotified = false

  /**
   * Needs the container's real size: a measured, settled container gets a 200ms move, a laid-out
   * but zero-sized one gets a posted OverlayAction, and otherwise it waits for the next layout.
   */
  fun animateEntryIn() {
    val container = container
    if (container.width > 0 && container.height > 0 && !container.isLayoutRequested) {
      entryBar.animate().cancel()
      entryBar.isEnabled = false
      val entryPosition = computeEntryOffset()
      // With system animations off the bar jumps straight there and the readiness check runs at
      // once.
      if (!ValueAnimator.areAnimatorsEnabled()) {
        entryBar.translationX = entryPosition.first
        entryBar.translationY = entryPosition.second
        isEntryReady = true
        notifyShowIfReady()
        return
      }
      val entryAnimation = entryBar.animate().translationX(entryPosition.first).translationY(entryPosition.second).setDuration(200).setInterpolator(AccelerateDecelerateInterpolator())
      entryAnimator = entryAnimation
      entryAnimation.withEndAction(androidx.constraintlayout.motion.widget.a_2(this, entryAnimation, 18)).start()
    } else if (container.isLaidOut && !container.isLayoutRequested) {
      container.post(OverlayAction(this, 0))
    } else {
      container.addOnLayoutChangeListener(LayoutChangeListener(this, 0))
    }
  }

  /**
   * Collapses the overlay, then runs after; a call made during a collapse only adds its action, so
   * every caller runs when that one collapse finishes.
   */
  fun collapseThen(after: () -> Unit) {
    isSwipeHintPending = false
    swipeHintHelper.hide()
    pendingActions.add(after)
    if (isCollapsing) return
    isCollapsing = true
    sliderAnimator?.cancel()
    val container = container
    val width = container.width
    val height = container.height
    val animators = ValueAnimator.areAnimatorsEnabled()
    // -10000 is the parked offset set by resetState(), so an unmeasured or already parked
    // container is reset and the actions run synchronously.
    if (width == 0 || height == 0 || container.translationX == -10000.0f) {
      resetState()
      runPendingActions()
      return
    }
    if (!animators) {
      resetState()
      runPendingActions()
      return
    }
    // The clip top slides from 0 to height minus the strip: height 800px at density 2.75 gives a
    // 110px strip and a run of 0 to 690; capping the strip at the height keeps the range
    // non-negative.
    val clipHeight = dpToPx(40.0f).coerceAtMost(height)
    container.clipBounds = Rect(0, 0, width, height)
    blurView?.invalidateOutline()
    val animator = ValueAnimator.ofInt(0, height - clipHeight)
    animator.duration = 200L
    animator.interpolator = AccelerateDecelerateInterpolator()
    animator.addUpdateListener(ClipAnimationListener(this, width, height, 0))
    // Its mode 0 end handler parks the container and returns the entry bar, or drains the queue if
    // the animation was cancelled.
    animator.addListener(EntryAnimatorListener(this, 0))
    animator.start()
    sliderAnimator = animator
  }

  /**
   * isCollapsing is dropped and the list copied and cleared before any action runs, so an action
   * that calls collapseThen() starts a fresh collapse with its own queue instead of altering the
   * list being walked.
   */
  fun runPendingActions() {
    isCollapsing = false
    val actions = pendingActions.toList()
    pendingActions.clear()
    actions.forEach { it.invoke() }
  }

  /** The overlay's engine session: null until start() sets it up and again after tearDown. */
  val session: PlatformViewRegistry?
    get() = engine
  /**
   * Set by tearDown(); nothing here clears it again.
   */
  var isReleased = false

  fun start() = setUpOverlay()

  /** After start failed: drops what it half built and leaves the overlay at rest, collapsed. */
  fun startFallback() {
    container.removeAllViews()
    resetState()
  }

  /**
   * The old channel callback is unregistered and the old view and engine disposed before new ones
   * replace them, so the previous session no longer calls into this controller.
   */
  fun setUpOverlay() {
    if (isVisible) clipToEntryBar()
    methodChannel?.registerCallback(null)
    methodChannel = null
    flutterView?.dispose()
    flutterView = null
    engine?.destroy()
    engine = null
    val activity = activity
    val registry = PlatformViewRegistry(activity.applicationContext, null, io.flutter.plugin.platform.i_2(), true, false)
    val core = OpaqueBridgeView(activity)
    core.setOpaque(false)
    val view = BridgeView(activity, core)
    view.setBackgroundColor(android.graphics.Color.TRANSPARENT)
    view.isClickable = true
    view.isFocusableInTouchMode = true
    view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    val root = container
    // The blur layer is added first and the engine view second, so the engine view draws on top.
    root.removeAllViews()
    val blurView = BlurView(activity)
    // The blur radius comes from the cached preference, 60dp when unset.
    CameraUtils.setupBlur(
      activity, blurView, R.id.preview_blur_target,
      R.color.camera_creative_panel_overlay_color,
      SharedPrefsCache.getFloat("color_temperature_panel_blur_radius_dp", 60.0f),
      true
    )
    val initialEnabled = isVisible
    blurView.setBlurAutoUpdate(initialEnabled)
    blurView.setOutlineProvider(outlineProvider)
    blurView.clipToOutline = true
    blurView.alpha = if (initialEnabled) 1.0f else 0.0f
    view.alpha = 0.0f
    root.addView(blurView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    // Before its first layout the blur layer gets its live-update setting from a one-shot listener
    // instead.
    if (!blurView.isLaidOut || blurView.isLayoutRequested) {
      blurView.addOnLayoutChangeListener(LayoutChangeListener2(blurView, this, 0))
    } else {
      blurView.setBlurAutoUpdate(isBlurEnabled)
    }
    root.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    view.attachToEngine(registry)
    flutterView = view
    engine = registry
    this.blurView = blurView
    // The Flutter pages run on this engine, found under the key they read.
    if (a3.l_2.c == null) a3.l_2.c = a3.l_2(1)
    a3.l_2.c.a["lumaq4_flutter_engine"] = registry
    // Both messengers are the same object from the engine's Dart executor; every host API below is
    // bound to it and unbound again in tearDown().
    val hostBinaryMessenger = registry.dartExecutor.binaryMessenger
    val flutterBinaryMessenger = registry.dartExecutor.binaryMessenger
    CameraCreativeHostApi.setUp(hostBinaryMessenger, controller.stateRefresher)
    CameraCreativeV3HostSetup.setUp(hostBinaryMessenger, controller)
    CameraCreativeV4HostSetup.setUp(hostBinaryMessenger, controller)
    MaterialHostApiSetup.setUp(hostBinaryMessenger, controller)
    AppHostApiSetup.setUp(flutterBinaryMessenger, AlignmentBackend(4))
    AppHostApiV2Setup.setUp(flutterBinaryMessenger, AlignmentBackend(5))
    val channel = RelightSyncHelper(flutterBinaryMessenger, "lumaq/camera_creative_overlay", EnvelopeCodec.INSTANCE)
    channel.registerCallback(androidx.media3.exoplayer.analytics.a_2(this, registry, 15))
    methodChannel = channel
    val lifecycle = registry.lifecycleChannel
    // Lifecycle state 2 is sent here and again by notifyShowIfReady(); resetState() sends 5.
    lifecycle.sendState(2, lifecycle.visible)
    val base = DartEntrypointConfig.createDefault()
    registry.dartExecutor.executeDartEntrypoint(DartEntrypointConfig(base.entrypoint, "cameraCreativeMain"), null)
  }

  fun tearDown() {
    val afterRemove = hideRunnable
    // Drops a queued hideRunnable so it cannot run against a released overlay.
    container.removeCallbacks(afterRemove)
    entryAnimator?.cancel()
    entryAnimator = null
    sliderAnimator?.cancel()
    sliderAnimator = null
    resetState()
    // Actions still queued by an unfinished collapse run here, since the animations that would
    // have ended it were just cancelled.
    if (isCollapsing) runPendingActions()
    methodChannel?.registerCallback(null)
    methodChannel = null
    val flutterEngine = engine
    val flutterBinaryMessenger = flutterEngine?.dartExecutor?.binaryMessenger
    if (flutterEngine != null && flutterBinaryMessenger != null) {
      // Passing null unbinds each host API before the engine is destroyed.
      CameraCreativeHostApi.setUp(flutterBinaryMessenger, null
      )
      CameraCreativeV3HostSetup.setUp(flutterBinaryMessenger, null)
      CameraCreativeV4HostSetup.setUp(flutterBinaryMessenger, null)
      MaterialHostApiSetup.setUp(flutterBinaryMessenger, null)
    }
    val currentEngine = engine
    if (currentEngine != null) {
      val currentMessenger = currentEngine.dartExecutor.binaryMessenger
      AppHostApiSetup.setUp(currentMessenger, null)
      AppHostApiV2Setup.setUp(currentMessenger, null)
    }
    flutterView?.dispose()
    flutterView = null
    a3.l_2.c?.a?.remove("lumaq4_flutter_engine", engine)
    engine?.destroy()
    engine = null
    blurView = null
    isReady = false
    isVisible = false
    isShown = false
    container.removeAllViews()
    isReleased = true
  }

  /**
   * Truncates toward zero: 40dp at density 2.625 gives 105px.
   */
  fun dpToPx(dp: Float): Int = (dp * activity.resources.displayMetrics.density).toInt()

  /**
   * Puts the overlay at rest: gates cleared, state 5 sent, blur frozen, the container unclipped,
   * transparent and moved 10000px left, and the entry bar back at its own spot, enabled.
   */
  fun resetState() {
    isBlurEnabled = false
    isSwipeHintPending = false
    isVisible = false
    isChannelNotified = false
    isEntryReady = false
    swipeHintHelper.hide()
    engine?.lifecycleChannel?.let { it.sendState(5, it.visible) }
    blurView?.setBlurAutoUpdate(false)
    val container = container
    container.clipBounds = null
    container.alpha = 0.0f
    container.translationX = -10000.0f
    // Stays VISIBLE so it keeps being measured while parked; the -10000 offset is what
    // collapseThen() tests.
    container.visibility = View.VISIBLE
    entryBar.animate().cancel()
    entryBar.setImageResource(R.drawable.camera_creative_entry)
    entryBar.elevation = dpToPx(8.0f).toFloat()
    entryBar.translationX = 0.0f
    entryBar.translationY = 0.0f
    entryBar.isEnabled = true
    entryBar.visibility = View.VISIBLE
    onHidden?.run()
  }

  /**
   * Returns the translation that puts the entry bar's centre on the centre of the bottom 40dp
   * strip. Screen positions include each view's translation, so it is subtracted, and centre
   * offsets go through each matrix for scale or rotation. Example: container at (0, 1000) sized
   * 1080×800, strip 110px, bar at (900, 1900) sized 100×100: strip centre (540, 1745), bar centre
   * (950, 1950), result (-410, -205).
   */
  fun computeEntryOffset(): Pair<Float, Float> {
    val containerLocation = IntArray(2)
    val entryLocation = IntArray(2)
    val container = container
    container.getLocationOnScreen(containerLocation)
    val entry = entryBar
    entry.getLocationOnScreen(entryLocation)
    val containerWidth = container.width
    val clipHeight = dpToPx(40.0f)
    val containerHeight = container.height
    // Centre of the collapsed bar at the bottom of the container
    val containerPoint = floatArrayOf(containerWidth / 2.0f, containerHeight - clipHeight / 2.0f)
    val entryPoint = floatArrayOf(entry.width / 2.0f, entry.height / 2.0f)
    container.matrix.mapVectors(containerPoint)
    entry.matrix.mapVectors(entryPoint)
    val containerCenterX =
      containerLocation[0].toFloat() - container.translationX + containerPoint[0]
    val containerCenterY =
      containerLocation[1].toFloat() - container.translationY + containerPoint[1]
    val entryCenterX = entryLocation[0].toFloat() - entry.translationX + entryPoint[0]
    val entryCenterY = entryLocation[1].toFloat() - entry.translationY + entryPoint[1]
    return Pair(containerCenterX - entryCenterX, containerCenterY - entryCenterY)
  }

  /**
   * The entry bar's tap: the overlay comes out at the 40dp strip under the entry bar, which moves
   * onto it; "show" follows once the engine is ready.
   */
  fun expand() {
    isVisible = true
    isBlurEnabled = true
    blurView?.alpha = 1.0f
    blurView?.setBlurAutoUpdate(true)
    // Clipping before the container moves on screen means it never appears unclipped.
    clipToEntryBar()
    container.alpha = 1.0f
    container.translationX = 0.0f
    animateEntryIn()
  }

  /** After the engine took "show": the clip slides from the strip up to the whole container. */
  fun reveal() {
    val height = container.height
    // Height 800px with a 110px strip runs 690 down to 0; a container shorter than the strip
    // starts at 0.
    val animator = ValueAnimator.ofInt((height - dpToPx(40.0f)).coerceAtLeast(0), 0)
    animator.duration = 200L
    animator.interpolator = AccelerateDecelerateInterpolator()
    animator.addUpdateListener(ClipAnimationListener(this, container.width, height, 1))
    animator.addListener(EntryAnimatorListener(this, 1))
    sliderAnimator = animator
    animator.start()
  }

  /**
   * Clips to the bottom strip, assuming 40dp × 318dp while unmeasured: height 800 with a 110px
   * strip gives Rect(0, 690, width, 800). The blur outline is recomputed from this clip.
   */
  fun clipToEntryBar() {
    val container = container
    val width = if (container.width > 0) container.width else dpToPx(40.0f)
    val height = if (container.height > 0) container.height else dpToPx(318.0f)
    val clipHeight = dpToPx(40.0f).coerceAtMost(height)
    container.clipBounds = Rect(0, height - clipHeight, width, height)
    blurView?.invalidateOutline()
  }

  fun maybeShowSwipeHint() {
    // Requires the home page visible, a pending hint, no chosen effect, and swipeHintFrequency
    // reporting showing.
    if (!(isHomeVisible.target as CameraCaptureActivity).homeVisible || !isSwipeHintPending || controller.effect != CameraCreativeEffectV3.NONE || !swipeHintFrequency.isShowing()) return
    val runnable = TaggedRunnable(swipeHintFrequency, 17)
    swipeHintHelper.show(runnable)
  }

  /**
   * Proceeds only when visible, the entry bar is placed and isReady holds, so it can be called
   * whenever one of these becomes true; the reply goes to OverlayCallback.
   */
  fun notifyShowIfReady() {
    if (!isVisible || !isEntryReady || !isReady || isChannelNotified) return
    isChannelNotified = true
    engine?.lifecycleChannel?.let { it.sendState(2, it.visible) }
    methodChannel?.putValueAsync("show", null, OverlayCallback(this))
  }
}
