/*
 * A full-screen onboarding guide. Its content is resolved for the current language tag on a
 * lifecycle coroutine and published through contentState for the Compose UI. Leaving the guide,
 * whether by back or from its last page, opens the camera when the intent carries the managed-flow
 * flag; otherwise it just closes with a slide animation. If content cannot load, a reason is
 * recorded and a toast shown, and the same flag then chooses between camera and finish.
 * launchCamera uses a one-shot launching guard and marks the journey completed before finishing.
 */
package ai.ellalin.lumaq.ui.onboarding

import ai.ellalin.lumaq.CameraCaptureActivity
import ai.ellalin.lumaq.R
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.camera3.BackPressCallback
import app.lumaq.support.LumaUtils
import app.onboarding.AnalyticsRegistry
import app.onboarding.ImmersiveActionContext
import app.onboarding.ImmersiveContent
import app.onboarding.ManifestError
import app.onboarding.ManifestException
import app.onboarding.OnboardingErrorReporter
import app.onboarding.OnboardingTelemetrySchemas
import app.onboarding.TelemetryPayloadSupplier
import app.onboarding.AssetSource
import app.onboarding.ConfigRepository
import app.onboarding2.OnboardingImmersiveContent
import locale.LocaleUtils
import app.util.ToastUtils
import diagnostics.Tracer
import io.flutter.plugin.editing.a_2
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class LumaQOnboardingImmersiveActivity : ComponentActivity() {
    private var launching = false
    /**
     * Null until loading succeeds, and stays null after a failure.
     */
    val contentState = mutableStateOf<ImmersiveContent?>(null)
    val backPressHandler = a_2(this, 9)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        // The navigation bar divider colour exists only from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) window.navigationBarDividerColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) com.google.android.material.textfield.h_2.v(window)
        applyImmersiveMode()
        onBackPressedDispatcher.addCallback(this, BackPressCallback(this, 1))
        setContent { OnboardingImmersiveContent(this, 0)() }
        // The coroutine is tied to the activity lifecycle, so it is cancelled when the activity is
        // destroyed.
        lifecycleScope.launch {
            loadOnboardingContent()
        }
    }

    override fun onResume() {
        super.onResume()
        applyImmersiveMode()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplied on regaining focus, for example after a swipe revealed the bars.
        if (hasFocus) applyImmersiveMode()
    }

    fun applyImmersiveMode() {
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
        // Also sets the deprecated flags for releases that still read systemUiVisibility.
        // IMMERSIVE_STICKY lets bars revealed by a swipe hide again.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    suspend fun loadOnboardingContent() {
        try {
            val source = AssetSource.getInstance(this)
            // If the repository is not a ConfigRepository, the cast throws and the handler below
            // records MANIFEST_INVALID.
            contentState.value = (source.repository as ConfigRepository).resolve(LocaleUtils.languageTag())
        } catch (cancelled: CancellationException) {
            // Rethrown so that cancelling the coroutine is not treated as a load failure.
            throw cancelled
        } catch (error: Exception) {
            // Any error other than a ManifestException carrying its own reason is reported as
            // MANIFEST_INVALID.
            val reason = (error as? ManifestException)?.reason ?: ManifestError.MANIFEST_INVALID
            val schema = OnboardingTelemetrySchemas.prepareMediaSchema
            Tracer.create(schema, TelemetryPayloadSupplier(reason, 0)).record("package_load_failed")
            ToastUtils.showToast(this, getString(R.string.onboarding_guide_content_unavailable), 0)
            // The managed flow still opens the camera, without the initial permission request;
            // otherwise the guide just closes.
            if (intent.getBooleanExtra(EXTRA_ONBOARDING_MANAGED_FLOW, false)) launchCamera() else finish()
        }
    }

    fun trackPageView(event: AnalyticsEvent, context: ImmersiveActionContext) {
        // Sends pageIndex plus one, so index 0 is reported as page_id 1.
        AnalyticsTracker.trackWithProperties(
            event,
            AnalyticsTracker.buildProperties(
                "page_id",
                context.pageIndex + 1,
            ),
        )
    }

    /** System back leaves the guide the same way its last page does. */
    fun handleBack() {
        finishWithTransition()
    }

    fun finishWithTransition() {
        // The managed flow goes to the camera with a permission request and the slide animation
        // instead of just closing.
        if (intent.getBooleanExtra(EXTRA_ONBOARDING_MANAGED_FLOW, false)) {
            launchCamera(requestInitialPermission = true, waitForEnterAnimation = true)
            return
        }
        // From API 34 the close transition is declared before finish. Older releases use the
        // deprecated call after finish, with the same two animations.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(
                Activity.OVERRIDE_TRANSITION_CLOSE,
                R.anim.onboarding_immersive_enter_from_right,
                R.anim.onboarding_immersive_exit_to_left,
            )
            finish()
        } else {
            finish()
            @Suppress("DEPRECATION")
            overridePendingTransition(
                R.anim.onboarding_immersive_enter_from_right,
                R.anim.onboarding_immersive_exit_to_left,
            )
        }
    }

    /**
     * Both parameters default to false: no permission request and no enter animation.
     */
    fun launchCamera(requestInitialPermission: Boolean = false, waitForEnterAnimation: Boolean = false) {
        if (launching) return
        launching = true
        val cameraIntent = if (requestInitialPermission) {
            Intent(this, CameraCaptureActivity::class.java)
                .putExtra("request_initial_camera_permission", true)
        } else Intent(this, CameraCaptureActivity::class.java)
        // Always set, so the capture activity reads false when no animation is awaited.
        cameraIntent.putExtra("wait_for_enter_animation", waitForEnterAnimation)
        try {
            // From API 34 the open transition must be declared before startActivity.
            if (waitForEnterAnimation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, R.anim.onboarding_immersive_enter_from_right,
                    R.anim.onboarding_immersive_exit_to_left)
            }
            startActivity(cameraIntent)
            // A failure to persist the journey state is only reported, and the launch goes on.
            if (!LumaUtils.persistJourneyState(this, AnalyticsRegistry.COMPLETED)) {
                OnboardingErrorReporter.reportCameraError("state_completion_failed")
            }
            finish()
            // Older releases set the animation after finish: the slide when waiting for the enter
            // animation, none otherwise.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                if (waitForEnterAnimation) {
                    @Suppress("DEPRECATION")
                    overridePendingTransition(
                        R.anim.onboarding_immersive_enter_from_right,
                        R.anim.onboarding_immersive_exit_to_left,
                    )
                } else {
                    @Suppress("DEPRECATION")
                    overridePendingTransition(0, 0)
                }
            }
        } catch (error: RuntimeException) {
            // Cleared so that a later back press or load failure can try the launch again.
            launching = false
            OnboardingErrorReporter.reportCameraError("camera_launch_failed")
            ToastUtils.showToast(this, getString(R.string.common_open_failed), 0)
        }
    }

    companion object {
        private const val EXTRA_ONBOARDING_MANAGED_FLOW = "onboarding_managed_flow"
    }
}
