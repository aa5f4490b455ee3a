/*
 * Wraps one deferred task as a Runnable. The constructor stores an untyped target and an action
 * id, and run() casts the target to the type that id expects and carries out that action. Ids 0 to
 * 13 select specific tasks, and any other id treats the target as an AnimationEndAction. A target
 * of the wrong type for its id throws ClassCastException when run. The secondary constructors fix
 * the id at 13 for a plain function and at 8 for tracking an activity's page view.
 */
package app.album2

import ai.ellalin.lumaq.albumimport.AlbumImportPhotoPreviewActivity
import ai.ellalin.lumaq.campaign.LumaQCampaignActivity
import analytics.sls.SlsUploader
import analytics.sls.UploadResult
import android.app.Activity
import android.os.SystemClock
import android.view.View
import androidx.lifecycle.ProcessLifecycleOwner
import app.album.CameraUtils
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsManager
import app.analytics.AnalyticsTracker
import app.analytics.AppVisibilityObserver
import app.analytics.InitResult
import app.analytics.PageTracker
import app.analytics.ProviderId
import app.analytics.ProviderListener
import app.analytics.ProviderSlot
import app.analytics.RelightMaterialQnnRunner
import app.analytics.ResultCode
import app.analytics.SessionTimerTask
import app.camera.PhotoCaptureState
import app.camera3.CallbackDispatcher
import app.camera6.AnimationEndAction
import app.onboarding.TelemetryPayloadSupplier
import app.util.Logger
import app.util.ThreadPools
import java.util.concurrent.CompletableFuture

class DeferredActionRunnable(
    val target: Any,
    val actionId: Int,
) : Runnable {

    constructor(function: Function0<*>) : this(function, 13)

    /**
     * The tracker argument is not stored; only the activity becomes the target.
     */
    constructor(tracker: PageTracker, activity: Activity) : this(activity, 8)

    override fun run() {
        when (actionId) {
            0 -> {
                val host = target as AlbumImportPhotoPreviewActivity
                // Reloads the preview, passing true, only when useSelectionState is set at run
                // time.
                if (host.useSelectionState) {
                    host.loadPreview(true)
                }
            }
            1 -> {
                (target as CallbackDispatcher).invoke()
            }
            2 -> {
                (target as PreviewPager).notifyPageSettled()
            }
            3 -> {
                val runner = target as RelightMaterialQnnRunner
                // Observing the process lifecycle follows the app's foreground and background
                // changes rather than one activity's.
                ProcessLifecycleOwner.get().lifecycle.addObserver(AppVisibilityObserver(runner))
            }
            4 -> {
                val observer = target as AppVisibilityObserver
                // The uploader is taken from the observer's cancellationSignal.lock, and the
                // session timer runs on a named pool rather than the calling thread.
                val uploader = observer.cancellationSignal.lock as SlsUploader
                ThreadPools.executeNamed("analytics.sls", SessionTimerTask(uploader, 0))
            }
            5 -> {
                (target as ProviderListener).onIdle()
            }
            6 -> {
                val manager = target as AnalyticsManager
                val bridge = manager.eventSink
                // Reports the QT provider as failed with VERIFICATION_REJECTED through the
                // manager's event sink.
                bridge.onFailed(ProviderId.QT, InitResult(ResultCode.VERIFICATION_REJECTED))
            }
            7 -> {
                val slot = target as ProviderSlot
                // Each poll and the clearing of draining happen under the same lock hold, so
                // draining turns false only when the queue is found empty.
                while (true) {
                    val task: Runnable = synchronized(slot.manager.lock) {
                        (slot.queue.poll() as Runnable?).also { polled ->
                            if (polled == null) {
                                slot.draining = false
                            }
                        }
                    } ?: return
                    // Queued tasks are not run here; each is reported as an UNEXPECTED_FAILURE for
                    // this slot, outside the lock.
                    slot.manager.reportFailure(
                        slot,
                        CameraUtils.createSafely(
                            ResultCode.UNEXPECTED_FAILURE,
                            TelemetryPayloadSupplier(task, 13),
                        ),
                    )
                }
            }
            8 -> {
                val activity = target as Activity
                // Skips tracking for an activity that is already finishing or destroyed when this
                // runs.
                if (activity.isFinishing || activity.isDestroyed) {
                    return
                }
                // Matching uses the simple class name, so activities not listed here log nothing.
                when (activity.javaClass.simpleName) {
                    "LumaQLoginActivity" -> {
                        AnalyticsTracker.track(AnalyticsEvent.REGISTER_LOGIN_VIEW)
                    }
                    "LumaQOtpLoginActivity" -> {
                        AnalyticsTracker.track(AnalyticsEvent.VERIFY_CODE_FILL_VIEW)
                    }
                    "LumaQSmsLoginActivity" -> {
                        AnalyticsTracker.track(AnalyticsEvent.VERIFY_CODE_LOGIN_VIEW)
                    }
                    "LumaQSettingsActivity" -> {
                        AnalyticsTracker.track(AnalyticsEvent.SETTING_VIEW)
                    }
                    "LumaQClearCacheBackupActivity" -> {
                        AnalyticsTracker.track(AnalyticsEvent.CLEAR_CACHE_BACKUP_VIEW)
                    }
                    "PolaroidRecentlyDeletedActivity" -> {
                        AnalyticsTracker.track(AnalyticsEvent.RECENTLY_DELETED_VIEW)
                    }
                    "LumaQAboutActivity" -> {
                        AnalyticsTracker.track(AnalyticsEvent.ABOUT_LUMAQ_VIEW)
                    }
                    "LumaQLegalDocumentWebActivity" -> {
                        val url = activity.intent.getStringExtra("extra_url")
                        // privacy_policy is checked first, so a URL containing both substrings
                        // counts as privacy_policy; a null or unmatched URL falls back to
                        // user_agreement.
                        val protocolType = when {
                            url != null && url.contains("privacy_policy") -> "privacy_policy"
                            url != null && url.contains("third_party") -> "third_party_sdk"
                            else -> "user_agreement"
                        }
                        AnalyticsTracker.trackWithProperties(
                            AnalyticsEvent.POLICY_PAGE_VIEW,
                            AnalyticsTracker.buildProperties("protocol_type", protocolType),
                        )
                    }
                    "LumaQFeedbackActivity" -> {
                        AnalyticsTracker.track(AnalyticsEvent.FEEDBACK_VIEW)
                    }
                }
            }
            9 -> {
                (target as androidx.compose.runtime.snapshots.f_2<*>).invoke()
            }
            10 -> {
                (target as CompletableFuture<Any?>).complete(
                    UploadResult.failure(8)
                )
            }
            11 -> {
                val activity = target as LumaQCampaignActivity
                activity.stopPending = false
                // A negative stoppedAtMillis means no stop time was recorded, so the current time
                // is used; the value is then reset to -1.
                val stoppedAt = activity.stoppedAtMillis.takeIf { it >= 0L }
                    ?: SystemClock.elapsedRealtime()
                activity.stoppedAtMillis = -1L

                // Reads the resumed activity under PageTracker's lock, ignoring this one, to name
                // where the user went; without one, both ids become unknown.
                val returnTarget = synchronized(PageTracker.resumeLock) {
                    (PageTracker.resumedActivity?.get()
                        ?.takeIf { it !== activity })
                        ?.let(PageTracker::resolvePageView)
                }
                val analyticsState = activity.analyticsState
                val backPressed = activity.backPressed
                val toModule = returnTarget?.moduleId ?: "unknown"
                val toPage = returnTarget?.pageId ?: "unknown"
                // Marked as background before the leave event is built and tracked.
                analyticsState.isForeground = false
                LumaQCampaignActivity.trackPageLeave(
                    analyticsState.leave(toModule, backPressed, toPage, stoppedAt),
                )
            }
            12 -> {
                val state = target as PhotoCaptureState
                state.metadata = null
                // jpegBytes is treated as the spinner View, and the task stops after clearing
                // metadata when it is null.
                val spinner = state.jpegBytes as View? ?: return
                spinner.animate().cancel()
                spinner.visibility = View.VISIBLE
                // Cancels any running animation, then fades in from fully transparent to 0.86
                // alpha over 70ms.
                spinner.alpha = 0f
                state.startSpinner()
                spinner.animate()
                    .alpha(0.86f)
                    .setDuration(70L)
                    .start()
                Logger.info("CameraHomeCaptureLoadingBinder", "captureLoading: spinner visible delayMs=140")
            }
            13 -> {
                (target as Function0<*>).invoke()
            }
            else -> {
                (target as AnimationEndAction).invoke()
            }
        }
    }
}
