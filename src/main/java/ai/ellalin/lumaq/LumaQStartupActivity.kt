/*
 * Runs the launch screen: it records when the launch started and whether it is the first launch in
 * this process, routes any deep link, and then builds one of two splash layouts. Which layout it
 * builds depends on whether "has_launched" is set in the "analytics.launch" prefs. The
 * first-launch layout is an edge-to-edge inflated shell with a decoded background; later launches
 * get a centered brand icon and name built in code. After setContentView, a task is posted to the
 * content view. launchDestination is the single way out: the navigated flag stops it running
 * twice, it logs the launch event, marks has_launched, starts the chosen activity and finishes.
 */
package ai.ellalin.lumaq

import ai.ellalin.lumaq.ui.onboarding.LumaQOnboardingHomeEmbeddedActivity
import ai.ellalin.lumaq.ui.onboarding.LumaQOnboardingImmersiveActivity
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.analytics.PageTracker
import app.analytics.RelightEditorFragment
import app.camera3.DispatchRunnable
import app.camera3.DispatchTask
import app.camera3.StartupInsetsListener
import app.consent.ConsentGate
import app.deeplink.DeepLinkHandler
import app.devicemodel.RelightSyncHelper
import app.imaging.ImageUtils
import app.onboarding.OnboardingErrorReporter
import app.onboarding.OnboardingDestination
import app.onboarding.OnboardingFlowPrefs
import app.prefs.SharedPrefsCache
import app.ui.common.BackPressedCallback
import app.update.UpdatePopupGate
import app.util.Logger
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.android.material.textfield.h_2
import java.util.concurrent.atomic.AtomicBoolean

open class LumaQStartupActivity : AppCompatActivity() {
    /**
     * Read from the monotonic elapsedRealtime clock, so startup_duration_ms in launchDestination
     * is not affected by wall-clock changes.
     */
    var startElapsedMs = 0L
    var launchType = ""
    var splashOverlay: RelightSyncHelper? = null
    var navigated = false
    var destroyed = false

    final override fun onCreate(savedInstanceState: Bundle?) {
        startElapsedMs = SystemClock.elapsedRealtime()
        // processStarted lives in the companion object, so only the first onCreate in a process
        // wins compareAndSet and reports "cold". Any later instance in the same process reports
        // "warm".
        launchType = if (processStarted.compareAndSet(false, true)) "cold" else "warm"

        (RelightEditorFragment.getInstance(this).intentRouter as DeepLinkHandler).handleDeepLinkIntent(this, intent)
        super.onCreate(savedInstanceState)

        // has_launched stays false until launchDestination writes it. That write happens before
        // startActivity, so it is set even if the start fails.
        val root = if (!SharedPrefsCache.getBoolean("analytics.launch", "has_launched", false)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            WindowCompat.setDecorFitsSystemWindows(window, false)
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.BLACK
            window.navigationBarDividerColor = Color.TRANSPARENT
            if (Build.VERSION.SDK_INT >= 29) {
                h_2.v(window)
            }

            val insetsController = WindowInsetsControllerCompat(window, window.decorView)
            insetsController.isAppearanceLightStatusBars = false
            insetsController.isAppearanceLightNavigationBars = false
            insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            insetsController.hide(WindowInsetsCompat.Type.navigationBars())

            layoutInflater.inflate(R.layout.view_startup_first_launch_home_shell, null, false).apply {
                val background = findViewById<ImageView>(R.id.startup_first_launch_background)
                // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, which halves the
                // bitmap's memory. Dithering reduces the banding this causes.
                val bitmap = BitmapFactory.Options().let { options ->
                    options.inPreferredConfig = Bitmap.Config.RGB_565
                    options.inDither = true
                    BitmapFactory.decodeResource(this@LumaQStartupActivity.resources, R.drawable.bg_main_page, options)
                }
                // decodeResource returns null when decoding fails; the ImageView then loads the
                // same drawable itself.
                if (bitmap != null) {
                    background.setImageBitmap(bitmap)
                } else {
                    background.setImageResource(R.drawable.bg_main_page)
                }
                ViewCompat.setOnApplyWindowInsetsListener(this, StartupInsetsListener(this@LumaQStartupActivity))
                // Requests a fresh inset dispatch so the newly set listener receives the current
                // insets.
                ViewCompat.requestApplyInsets(this)
            }
        } else {
            window.statusBarColor = STARTUP_BACKGROUND_COLOR
            window.navigationBarColor = STARTUP_BACKGROUND_COLOR

            FrameLayout(this).apply {
                setBackgroundColor(STARTUP_BACKGROUND_COLOR)
                val content = LinearLayout(this@LumaQStartupActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    // Shifts the icon and name group 44dp above the exact center of the
                    // FrameLayout.
                    translationY = -dpToPx(44).toFloat()
                }
                content.addView(
                    ImageView(this@LumaQStartupActivity).apply {
                        setImageResource(R.drawable.startup_icon_brand)
                        scaleType = ImageView.ScaleType.FIT_CENTER
                    },
                    LinearLayout.LayoutParams(dpToPx(88), dpToPx(88)),
                )
                content.addView(
                    ImageView(this@LumaQStartupActivity).apply {
                        setImageResource(R.drawable.launch_app_name)
                        scaleType = ImageView.ScaleType.FIT_CENTER
                    },
                    LinearLayout.LayoutParams(dpToPx(80), dpToPx(19)).apply {
                        topMargin = dpToPx(16)
                    },
                )
                addView(
                    content,
                    FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER),
                )
            }
        }

        setContentView(ImageUtils.wrapInBlurTarget(this, root))
        // The runnable runs later on the main thread, after onCreate has returned and the content
        // view is set.
        findViewById<View>(android.R.id.content).post(DispatchRunnable(this, 4))
    }

    /**
     * Sets the consent flag first, then starts diagnostics, the update popup and analytics. Later
     * calls repeat those steps but return before registering PageTracker again, so lifecycle
     * callbacks are never added twice.
     */
    fun initAppServices() {
        ConsentGate.consentGiven.set(true)
        val activityIntent = intent
        LumaQApp.initializeDiagnosticsAfterConsent(applicationContext)
        UpdatePopupGate.start(applicationContext)
        AnalyticsTracker.initialize(this)
        val app = application
        // Page tracking callbacks are registered only once per process.
        if (!PageTracker.started.compareAndSet(false, true)) {
            return
        }
        app.registerActivityLifecycleCallbacks(PageTracker())
    }

    fun layoutCameraControls(root: View) {
        val rootWidth = root.width
        // Width is 0 before the first layout pass, so the work is deferred through a posted task
        // and nothing is changed now.
        if (rootWidth <= 0) {
            root.post(DispatchTask(this, root, 9))
            return
        }

        val shutter = root.findViewById<View>(R.id.startup_first_launch_shutter)
        val gallery = root.findViewById<View>(R.id.startup_first_launch_gallery)
        val cameraSwitch = root.findViewById<View>(R.id.startup_first_launch_camera_mode)
        // Falls back to the declared width when the view is unmeasured. Negative values such as
        // MATCH_PARENT (-1) or WRAP_CONTENT (-2) clamp to 0.
        val shutterSize = if (shutter.width > 0) shutter.width else shutter.layoutParams?.width?.coerceAtLeast(0) ?: 0
        val controlSize = if (gallery.width > 0) gallery.width else gallery.layoutParams?.width?.coerceAtLeast(0) ?: 0
        val shutterLeft = (rootWidth - shutterSize) / 2
        val idealSpacing = dpToPx(44)
        val availableSpacing = shutterLeft - controlSize
        val edgeInset = dpToPx(32)
        // Example: rootWidth 1080, shutter 216, gallery 120, density 3 gives shutterLeft 432,
        // ideal 132, available 312 and edgeInset 96. Spacing is min(132, 216) = 132, so margin is
        // 180, and 180 + 120 + 132 = 432 places the gallery 132px from the shutter.
        val spacing = idealSpacing.coerceAtMost(availableSpacing - edgeInset).coerceAtLeast(0)
        val margin = (availableSpacing - spacing).coerceAtLeast(0)
        applyHorizontalMargin(gallery, margin, isStart = true)
        applyHorizontalMargin(cameraSwitch, margin, isStart = false)
    }

    /**
     * Adding 0.5 rounds to the nearest pixel; for example, 44dp at density 2.625 is 115.5 + 0.5,
     * which gives 116.
     */
    fun dpToPx(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    fun launchDestination(destination: OnboardingDestination) {
        if (navigated) return
        navigated = true
        AnalyticsTracker.trackWithProperties(
            AnalyticsEvent.LAUNCH_START,
            AnalyticsTracker.buildProperties(
                "launch_type", launchType,
                "is_first_launch",
                !SharedPrefsCache.getBoolean("analytics.launch", "has_launched", false),
                "result", "success",
                "startup_duration_ms", SystemClock.elapsedRealtime() - startElapsedMs,
            ),
        )
        SharedPrefsCache.putBoolean("analytics.launch", "has_launched", true)

        val intent = when (destination) {
            OnboardingDestination.NORMAL_HOME -> Intent(this, CameraCaptureActivity::class.java)
            OnboardingDestination.ONBOARDING_HOME_EMBEDDED -> Intent(this, LumaQOnboardingHomeEmbeddedActivity::class.java)
            OnboardingDestination.ONBOARDING_IMMERSIVE -> Intent(this, LumaQOnboardingImmersiveActivity::class.java)
                .putExtra("onboarding_managed_flow", true)
            else -> {
                Logger.warn("LumaQStartupActivity", "unknown onboarding destination, falling back to camera home.")
                Intent(this, CameraCaptureActivity::class.java)
            }
        }

        try {
            startActivity(intent)
        } catch (error: RuntimeException) {
            Logger.error("LumaQStartupActivity", "failed to open onboarding destination, falling back to camera home.", error)
            OnboardingErrorReporter.reportStartupError("destination_launch_failed")
            val flowState = OnboardingFlowPrefs.defaultState
            if (!applicationContext.getSharedPreferences("lumaq_onboarding_flow", Context.MODE_PRIVATE).edit()
                    .putString("journey_state", "completed").commit()
            ) {
                OnboardingErrorReporter.reportStartupError("state_persist_failed")
            }
            startActivity(Intent(this, CameraCaptureActivity::class.java))
        }
        finish()
        // Passing 0 for both animations removes the transition between the splash and the next
        // screen.
        overridePendingTransition(0, 0)
    }

    final override fun onDestroy() {
        super.onDestroy()
        destroyed = true

        // Detach the overlay view if it is still attached to its container.
        splashOverlay?.let {
            val overlayView = it.store as FrameLayout
            val container = it.holder as ViewGroup
            // Removes the overlay only while it is still a child of this container.
            if (overlayView.parent === container) {
                container.removeView(overlayView)
            }
            (it.resource as BackPressedCallback).remove()
            splashOverlay = null
        }
    }

    final override fun onNewIntent(intent: Intent) {
        (RelightEditorFragment.getInstance(this).intentRouter as DeepLinkHandler).handleDeepLinkIntent(this, intent)
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls return the newest one.
        setIntent(intent)
    }

    companion object {
        /**
         * toInt is needed because 0xFF121218 exceeds Int.MAX_VALUE and is typed as Long. The
         * result is an opaque ARGB color.
         */
        private val STARTUP_BACKGROUND_COLOR = 0xFF121218.toInt()

        @JvmField
        val processStarted = AtomicBoolean(false)

        @JvmStatic
        fun applyBottomMargin(view: View, bottomMargin: Int) {
            // Does nothing for views that do not use ConstraintLayout params. Equal values return
            // early, which avoids reassigning layoutParams and the relayout request that comes
            // with it.
            val params = view.layoutParams as? ConstraintLayout.LayoutParams ?: return
            if (params.bottomMargin == bottomMargin) {
                return
            }
            params.bottomMargin = bottomMargin
            view.layoutParams = params
        }

        @JvmStatic
        fun applyHorizontalMargin(view: View, margin: Int, isStart: Boolean) {
            val params = view.layoutParams as? ConstraintLayout.LayoutParams ?: return
            // isStart selects marginStart or marginEnd, so one method serves both the gallery side
            // and the camera-switch side.
            val current = if (isStart) params.marginStart else params.marginEnd
            if (current == margin) {
                return
            }
            if (isStart) {
                params.marginStart = margin
            } else {
                params.marginEnd = margin
            }
            view.layoutParams = params
        }
    }
}
