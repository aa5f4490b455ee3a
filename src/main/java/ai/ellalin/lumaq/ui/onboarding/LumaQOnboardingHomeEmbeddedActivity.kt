/*
 * A full-screen Compose onboarding home. It tracks which view was seen from the camera-permission
 * denial count, then maps home actions to analytics events plus a camera launch or the app's
 * settings screen. launchCamera starts the capture activity with extras asking for the permission
 * and a return to this home, marks the journey completed, and finishes this activity. The
 * launching flag stops repeated taps from starting it twice, and it is cleared again only when
 * that sequence throws.
 */
package ai.ellalin.lumaq.ui.onboarding

import ai.ellalin.lumaq.CameraCaptureActivity
import ai.ellalin.lumaq.R
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.lumaq.support.LumaUtils
import app.onboarding.AnalyticsRegistry
import app.onboarding.OnboardingErrorReporter
import app.onboarding2.OnboardingHomeContent
import app.ui.common.BackPressedCallback
import app.util.ToastUtils

class LumaQOnboardingHomeEmbeddedActivity : ComponentActivity() {
    /**
     * Set once a camera launch starts; reset only when the launch throws.
     */
    private var launching = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draws behind the system bars, with a transparent status bar over the content.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.BLACK
        hideNavigationBars()
        val denialCount = LumaUtils.getCameraPermissionDenialCount()
        // A count of 0 or less tracks the new view and 1 tracks the once-rejected view. At 2 or
        // more nothing is tracked here.
        when {
            denialCount <= 0 ->
                AnalyticsTracker.track(AnalyticsEvent.CAMERA_NEW_VIEW)
            denialCount == 1 ->
                AnalyticsTracker.track(AnalyticsEvent.CAMERA_ONCE_REJECT_VIEW)
        }
        onBackPressedDispatcher.addCallback(this, BackPressedCallback(true, 0))
        setContent { OnboardingHomeContent(this, 0)() }
    }

    override fun onResume() {
        super.onResume()
        // Hides the navigation bar again each time the activity returns to the foreground.
        hideNavigationBars()
    }

    fun hideNavigationBars() {
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
            // A swipe shows the bars only briefly before they hide again.
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.navigationBars())
        }
    }

    fun launchCamera(event: AnalyticsEvent) {
        if (launching) return
        launching = true
        AnalyticsTracker.track(event)
        try {
            startActivity(
                Intent(this, CameraCaptureActivity::class.java)
                    .putExtra("request_initial_camera_permission", true)
                    .putExtra(EXTRA_RETURN_TO_ONBOARDING_HOME_EMBEDDED, true),
            )
            // A failure to persist the journey state is only reported; the camera still opens and
            // this activity still closes.
            if (!LumaUtils.persistJourneyState(this, AnalyticsRegistry.COMPLETED)) {
                OnboardingErrorReporter.reportCameraError("state_completion_failed")
            }
            finish()
            // Called after finish to suppress the closing animation.
            overridePendingTransition(0, 0)
        } catch (error: RuntimeException) {
            // Cleared so the user can tap again after a failed launch.
            launching = false
            OnboardingErrorReporter.reportCameraError("camera_launch_failed")
            ToastUtils.showToast(this, getString(R.string.common_open_failed), 0)
        }
    }

    /**
     * The embedded home's actions, tracked by camera permission denial count (0, 1, 2 or more):
     * a sample swipe is only tracked; the shutter opens the camera, and so does the permission prompt,
     * which asks there, until the refusal is permanent; then it opens the app's system settings.
     */
    fun handleHomeAction(route: String, extra: Any?) {
        // pick maps the count to one of three events. With 3 denials, for example, shutter tracks
        // NO_PERMISSION_SHUTTER_CLICK. Unknown routes do nothing.
        val denials = LumaUtils.getCameraPermissionDenialCount()
        fun pick(none: AnalyticsEvent, once: AnalyticsEvent, more: AnalyticsEvent) =
            if (denials <= 0) none else if (denials == 1) once else more
        when (route) {
            "sample_swipe" -> AnalyticsTracker.track(pick(AnalyticsEvent.SAMPLE_PREVIEW_SWIPE,
                AnalyticsEvent.ONCE_REJECT_SAMPLE_PREVIEW_SWIPE, AnalyticsEvent.NO_PERMISSION_SAMPLE_PREVIEW_SWIPE))
            "shutter" -> launchCamera(pick(AnalyticsEvent.NO_PERMISSION_SHUTTER_NEW_CLICK,
                AnalyticsEvent.ONCE_REJECT_NO_PERMISSION_SHUTTER_CLICK, AnalyticsEvent.NO_PERMISSION_SHUTTER_CLICK))
            "grant_permission" -> if (denials < 2) launchCamera(pick(AnalyticsEvent.GRANT_PERMISSION_NEW_CLICK,
                AnalyticsEvent.ONCE_REJECT_GRANT_PERMISSION_CLICK, AnalyticsEvent.GRANT_PERMISSION_CLICK)) else {
                // Refused for good (two denials): as on the camera's own fallback home, the app's settings.
                AnalyticsTracker.track(AnalyticsEvent.GRANT_PERMISSION_CLICK)
                // Two events are sent here: the plain grant click, then a settings click tagged
                // with permission_type camera.
                AnalyticsTracker.trackWithProperties(AnalyticsEvent.CAMERA_PERMISSION_SETTING_CLICK, AnalyticsTracker.buildProperties("permission_type", "camera"))
                // Opens this app's system details page through a package URI and keeps this
                // activity open.
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
            }
        }
    }

    companion object {
        /**
         * Tells the capture activity to return to this home.
         */
        private const val EXTRA_RETURN_TO_ONBOARDING_HOME_EMBEDDED = "return_to_onboarding_home_embedded"
    }
}
