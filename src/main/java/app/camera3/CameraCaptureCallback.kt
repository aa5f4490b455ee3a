/*
 * Runs one of several CameraCaptureActivity actions, chosen by the integer kind fixed at
 * construction, each time it is invoked as a no-argument function. Kinds 0 and 1 turn album
 * auto-save off in both the stored setting and the activity field, then refresh the activity. The
 * other kinds open app settings, reset overlays, resume capture, request system permission or
 * handle a declined camera permission. The callback keeps no state of its own and reads and writes
 * the activity's fields directly.
 */
package app.camera3

import ai.ellalin.lumaq.CameraCaptureActivity
import ai.ellalin.lumaq.ui.onboarding.LumaQOnboardingHomeEmbeddedActivity
import android.content.Intent
import android.net.Uri
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.lumaq.support.LumaUtils
import app.onboarding.OnboardingErrorReporter
import app.prefs.SharedPrefsCache

/** Click and dialog actions of [CameraCaptureActivity], selected by [kind]. */
class CameraCaptureCallback(private val activity: CameraCaptureActivity, private val kind: Int) : () -> Unit {
  override fun invoke() {
        // Any kind other than 0 through 5, including negative values, falls into the else branch,
        // which handles a declined camera permission.
        when (kind) {
            0 -> {
                // Kind 0 records the cancel click before turning saving off; kind 1 below does the
                // same work without analytics.
                AnalyticsTracker.track(AnalyticsEvent.AUTO_SAVE_ALBUM_CANCLE_CLICK)
                LumaUtils.setSaveToAlbumEnabled(false)
                activity.autoSaveAlbumEnabled = false
                activity.refreshAutoSaveAlbumState()
            }
            1 -> {
                // When the activity is finishing or destroyed, nothing is changed, not even the
                // stored setting.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    LumaUtils.setSaveToAlbumEnabled(false)
                    activity.autoSaveAlbumEnabled = false
                    activity.refreshAutoSaveAlbumState()
                }
            }
            2 -> {
                // The data is a package URI for this app, such as package:<packageName>, so the
                // system opens this app's own details page.
                val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                intent.setData(Uri.fromParts("package", activity.packageName, null as String?))
                val analyticsEvent0 = AnalyticsEvent.CAMERA_PERMISSION_SETTING_CLICK
                val hashMap0 = AnalyticsTracker.buildProperties("permission_type", "album")
                AnalyticsTracker.trackWithProperties(analyticsEvent0, hashMap0)
                activity.startActivity(intent)
            }
            3 -> {
                activity.starCollageOverlay?.reset()
                activity.retroSparkleOverlay?.reset()
            }
            4 -> {
                // Controls are re-enabled first, then any pending capture runs, and the listener
                // is notified with 1 whether or not a capture was pending.
                activity.updateCaptureControls(true)
                if (activity.hasPendingCapture) {
                    activity.runPendingCapture()
                }
                activity.captureListener?.onFrameCaptured(1)
            }
            5 -> {
                AnalyticsTracker.track(AnalyticsEvent.SYSTEM_PERMISSION_CLICK)
                activity.requestSystemPermission()
            }
            else -> {
                AnalyticsTracker.track(AnalyticsEvent.CAMERA_AUTHORIZE_RETAIN_DECLINE_CLICK)
                if (activity.openedFromOnboarding) {
                    if (activity.openedFromOnboarding) {
                        // Mode 0 is Context.MODE_PRIVATE. commit writes synchronously and returns
                        // false on failure, which is reported but does not stop the navigation
                        // below.
                        val sharedPreferences5 = activity.applicationContext.getSharedPreferences("lumaq_onboarding_flow", 0)
                        val z2 = sharedPreferences5.edit().putString("journey_state", "pending_onboarding_top_pop").commit()
                        if (!z2) {
                            OnboardingErrorReporter.reportStartupError("state_persist_failed")
                        }
                        val intent3 = Intent(activity, LumaQOnboardingHomeEmbeddedActivity::class.java)
                        // FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP
                        intent3.addFlags(603979776)
                        // The new screen starts before this one finishes, and passing 0, 0 turns
                        // off the transition animation.
                        activity.startActivity(intent3)
                        activity.finish()
                        activity.overridePendingTransition(0, 0)
                    }
                } else {
                    // Without onboarding, a flag marking the home fallback as active is saved
                    // before the fallback is shown.
                    SharedPrefsCache.putBoolean("ai.lm.cam_view", "camera_permission_home_fallback_active", true)
                    activity.showHomeFallback()
                }
            }
        }
    }
}
