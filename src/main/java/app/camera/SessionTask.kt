/*
 * Dispatches seven unrelated jobs from one Runnable by kind: two camera-controller preview
 * updates, a push-device registration sync, a deferred result hand-off, finishing a photo-record
 * delete, accepting the startup personal-info guide, and error handling for the about screen. The
 * primary constructor takes any target and payload, and each branch casts them to its own types,
 * so a kind paired with the wrong objects fails with ClassCastException. flag changes meaning per
 * kind: it can force a retry, force a sync, report a delete's success or pick the onboarding path.
 * Kind 4 and the final branch return early when their activity is finishing or destroyed.
 */
package app.camera

import ai.ellalin.lumaq.CameraCaptureActivity
import ai.ellalin.lumaq.CapturedImageListActivity
import ai.ellalin.lumaq.LumaQStartupActivity
import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.ui.settings.LumaQAboutActivity
import ai.ellalin.network.camera.CameraApiEndpoints
import ai.ellalin.network.camera.CameraApiException
import ai.ellalin.network.camera.CameraApiRequest
import ai.ellalin.network.camera.CameraPushDeviceRegistrationRequest
import ai.ellalin.network.camera.CameraPushDeviceRegistrationResponse
import android.app.NotificationManager
import android.content.Context
import android.hardware.camera2.CaptureRequest
import android.os.Build
import android.os.Handler
import android.view.Surface
import android.view.View
import app.abtest.ABTestOverrides
import app.experiment.ExperimentConfigs
import app.experiment.OnboardingVariant
import app.filter.PolaroidRecord
import app.gesture.ViewMode
import app.lumaq.support.LumaUtils
import app.model.CacheEntry
import app.model.PersonalInfoPolicyStore
import app.onboarding.AnalyticsRegistry
import app.onboarding.OnboardingDestination
import app.onboarding.OnboardingErrorReporter
import app.prefs.SharedPrefsCache
import app.push.PushDeviceEvents
import app.push.RegistrationStatePayload
import app.relight.debug.AccountSessionStore
import app.relight.debug.CameraApiClients
import app.ui.common.NetworkUtils
import app.util.Logger
import app.util.ToastUtils
import diagnostics.Tracer
import java.security.NoSuchAlgorithmException

class SessionTask(kind: Int, target: Any?, flag: Boolean, payload: Any?) : Runnable {

    val kind: Int
    val flag: Boolean
    val target: Any?
    val payload: Any?

    constructor(
        activity: CapturedImageListActivity,
        flag: Boolean,
        record: PolaroidRecord,
    ) : this(4, activity, flag, record)

    /**
     * The secondary constructor builds only kind 4; every other kind comes through the primary
     * constructor with a matching target and payload.
     */
    init {
        this.kind = kind
        this.flag = flag
        this.target = target
        this.payload = payload
    }

    override fun run() {
        when (kind) {
            0 -> {
                val controller: CameraController = target as CameraController
                val reason: String? = payload as String?
                val request: CaptureRequest.Builder? = controller.requestBuilder
                val surface: Surface? = controller.previewSurface2
                // Nothing happens until a request builder, a preview surface and a configured
                // session all exist.
                if (request == null || surface == null || !controller.sessionConfigured) return

                // The surface is wanted if any consumer needs frames: creative vision output while
                // AF is not locked, a preview frame pool, or analysis delivery.
                val target: Boolean = CameraPolicy.isAnyEnabled(
                    controller.creativeVisionOutput != null && !controller.afLocked,
                    controller.previewFramePool != null,
                    controller.analysisDeliveryEnabled
                )
                // configuredFlag records whether the surface is a target on the builder, so add or
                // remove runs only on a change; the flag is set only after the call succeeds, and
                // a failure returns before the repeating request is touched.
                if (controller.configuredFlag != target) {
                    try {
                        if (target) {
                            request.addTarget(surface)
                        } else {
                            request.removeTarget(surface)
                        }
                        controller.configuredFlag = target
                    } catch (exception: IllegalArgumentException) {
                        Logger.log(5, "CameraManagerHelper", "updateYuvPreviewRepeatingTarget: failed, reason=$reason", exception)
                        return
                    } catch (exception: IllegalStateException) {
                        Logger.log(5, "CameraManagerHelper", "updateYuvPreviewRepeatingTarget: failed, reason=$reason", exception)
                        return
                    }
                }
                // When repeatingFlag differs from the wanted state and updateRepeatingRequest
                // fails, flag chooses an async camera release tagged _retry; without flag, only a
                // failed enable clears the request flags.
                if (!controller.closing && controller.repeatingFlag != target && !controller.updateRepeatingRequest(reason)) {
                    if (flag) {
                        controller.releaseCameraAsync("${reason}_retry", false)
                    } else if (target) {
                        controller.clearRequestFlags("yuv_repeating_request_failed")
                    }
                }
            }
            1 -> {
                val controller: CameraController = target as CameraController
                // The next check lets the task act only when it was posted with the controller's
                // current background handler; a handler from an earlier session makes it return.
                val owner: Handler? = payload as Handler?
                if (owner !== controller.backgroundHandler) return
                // Pending colorCorrector callbacks are removed first; then the repeating request
                // is refreshed if flag is set and a session is ready, or a pending retry is
                // rescheduled.
                owner!!.removeCallbacks(controller.colorCorrector)
                if (flag && controller.captureSession2 != null && controller.requestBuilder != null && controller.sessionConfigured) {
                    controller.updateRepeatingRequest("setPreviewMetadataSamplingEnabled")
                } else if (controller.retryPending) {
                    controller.rescheduleRetry()
                }
            }
            2 -> {
                val context: Context = target as Context
                val pushDeviceId: String? = payload as String?

                val trace = PushDeviceEvents.deviceRegistrationLog
                Logger.info("PushDeviceRegistration", "sync: started=true")
                // A null id, or one that is blank or longer than 191 characters after trimming,
                // fails the trace with the same reason and stops before any state is read.
                if (pushDeviceId == null) {
                    Tracer.start(trace).fail("push_device_id_unavailable")
                    Logger.warn("PushDeviceRegistration", "sync: registrationSucceeded=false reason=device_id_unavailable")
                    return
                }
                val normalizedPushDeviceId: String = pushDeviceId.trim()
                if (normalizedPushDeviceId.isEmpty() || normalizedPushDeviceId.length > 191) {
                    Tracer.start(trace).fail("push_device_id_unavailable")
                    Logger.warn("PushDeviceRegistration", "sync: registrationSucceeded=false reason=device_id_unavailable")
                    return
                }

                val notificationManager: NotificationManager? = context
                    .getSystemService(NotificationManager::class.java)
                // A missing NotificationManager counts as notifications enabled.
                val notificationsEnabled: Boolean = notificationManager?.areNotificationsEnabled() ?: true
                val accountSession: AccountSessionStore = AccountSessionStore(context)
                val accessToken: String = accountSession.getString("access_token")
                // Authenticated here only means a non-empty stored access token; the token is not
                // checked at this point.
                val authenticated: Boolean = accessToken.isNotEmpty()
                // Only the SHA-256 digest of the id is stored, so the local state is compared
                // without keeping the raw id.
                val deviceIdDigest = try {
                    PushDeviceEvents.sha256Hex(normalizedPushDeviceId)
                } catch (exception: NoSuchAlgorithmException) {
                    Tracer.start(trace).fail("push_device_registration_failed")
                    return
                }
                val state = context.getSharedPreferences("lumaq_push_device_registration", Context.MODE_PRIVATE)
                // Missing entries default to the opposite value, so a device without stored state always registers.
                val unchanged = !flag &&
                    deviceIdDigest.equals(state.getString("device_id_digest", "")) &&
                    notificationsEnabled == state.getBoolean("notifications_enabled", !notificationsEnabled) &&
                    authenticated == state.getBoolean("authenticated", !authenticated)
                // flag forces a sync; otherwise the same digest, notification setting and auth
                // state as the last stored success skip the network call.
                if (unchanged) return

                val registrationState = RegistrationStatePayload(authenticated, notificationsEnabled)
                val deviceSpan = Tracer.startWith(trace, registrationState)
                try {
                    var endpoint: CameraApiRequest = CameraApiEndpoints.pushDeviceRegistration(
                        CameraPushDeviceRegistrationRequest(
                            normalizedPushDeviceId,
                            "android",
                            Build.VERSION.RELEASE,
                            notificationsEnabled
                        )
                    )
                    // Without an access token the request goes out with no bearer token.
                    if (accessToken.isNotEmpty()) endpoint = CameraApiEndpoints.withBearerToken(endpoint, accessToken)
                    Logger.info("PushDeviceRegistration", "sync: uploadStarted=true authenticated=$authenticated notificationsEnabled=$notificationsEnabled")
                    val response = CameraApiClients.getClient(context).executeEnvelope(
                        endpoint,
                        CameraPushDeviceRegistrationResponse::class.java
                    )
                    // The server must report an account binding that matches local auth; a
                    // mismatch is thrown into the same catch as network errors, so no state is
                    // saved and the next run is not skipped as unchanged.
                    if (!response.hasAccountBound() || response.isAccountBound != authenticated) {
                        throw IllegalStateException("Push device account binding mismatch")
                    }

                    // State is written only after a consistent response, which is what lets the
                    // unchanged check above skip later runs.
                    state.edit()
                        .putString("device_id_digest", deviceIdDigest)
                        .putBoolean("notifications_enabled", notificationsEnabled)
                        .putBoolean("authenticated", authenticated)
                        .apply()
                    deviceSpan.succeed()
                    Logger.info("PushDeviceRegistration", "sync: registrationSucceeded=true authenticated=$authenticated accountBound=${response.isAccountBound}")
                } catch (exception: Exception) {
                    // Any exception, including the binding mismatch, only fails the span and logs
                    // the exception's class name; nothing is rethrown.
                    deviceSpan.fail("push_device_registration_failed")
                    Logger.warn("PushDeviceRegistration", "sync: registrationSucceeded=false errorType=${exception.javaClass.simpleName}")
                }
            }
            3 -> {
                val activity: CameraCaptureActivity = target as CameraCaptureActivity
                val token: String? = payload as String?
                activity.handleDeferredResult(token, flag)
            }
            4 -> {
                val activity: CapturedImageListActivity = target as CapturedImageListActivity
                val record: PolaroidRecord = payload as PolaroidRecord

                if (activity.isFinishing || activity.isDestroyed) return

                // The in-progress flag is cleared for both outcomes; a false flag means the delete
                // failed, and the UI is refreshed and a toast shown.
                activity.deleteInProgress = false
                if (!flag) {
                    activity.updateSelectionUi()
                    ToastUtils.showToast(activity, activity.getString(R.string.polaroid_delete_failed), 0)
                } else {
                    val recordId: String = record.id
                    val records: ArrayList<PolaroidRecord> = activity.visibleRecords
                    // If the deleted record is the one open in large view, it is removed locally
                    // first so the view moves to a neighbour; other deletions rely on loadRecords
                    // alone.
                    if (activity.displayMode == ViewMode.LARGE && activity.largePhotoId == recordId) {
                        val index: Int = records.indexOfFirst { it.id == recordId }
                        if (index >= 0) {
                            LumaUtils.getRegistryForContext(activity).cancelForRecord(recordId)
                            records.removeAt(index)
                            activity.allRecords.removeAll { it.id == recordId }
                            // The old index is clamped after removal: deleting index 4 of 5 leaves
                            // 4 records, so index 3 becomes the large photo; deleting index 1
                            // shows the record that moved into index 1.
                            activity.largePhotoId =
                                if (records.isEmpty()) null else records[index.coerceIn(0, records.lastIndex)].id
                            // An emptied list falls back to grid mode and shows the empty-state
                            // view.
                            if (records.isEmpty()) activity.displayMode = ViewMode.GRID
                            activity.adapter.setRecords(records)
                            activity.findViewById<View>(R.id.tv_empty_state)?.visibility =
                                if (records.isEmpty()) View.VISIBLE else View.GONE
                            activity.updateSelectionUi()
                            activity.largeModeController.setState(activity.largePhotoId, records.toList(), false)
                        }
                    }
                    // loadRecords runs after every successful delete, whether or not the
                    // large-view branch applied.
                    activity.loadRecords()
                }
            }
            5 -> {
                val activity: LumaQStartupActivity = target as LumaQStartupActivity
                val model: CacheEntry = payload as CacheEntry

                // The accepted policy key is written with a synchronous commit, and persisted
                // reports whether that write succeeded.
                val persisted: Boolean = SharedPrefsCache.putStringAndCommit(
                    "ai.lm.startup_personal_info_guide",
                    "accepted_policy",
                    model.key()
                )
                // Only for one fixed policy key, and only after a successful write, the cached
                // policy is checked: true when its key differs and shouldShowPersonalInfoGuide
                // accepts it; the result only adds a log line.
                val cachedPolicyMatches: Boolean = if (persisted &&
                    "personal_info_protection_guide|20260623174341|22".equals(model.key())
                ) {
                    PersonalInfoPolicyStore.loadCachedPolicy()?.let {
                        model.key() != it.key() && LumaUtils.shouldShowPersonalInfoGuide(it)
                    } ?: false
                } else {
                    false
                }
                if (cachedPolicyMatches) {
                    Logger.info("LumaQStartupActivity", "startup personal info guide accepted policy aligned with cached policy.")
                }
                Logger.info("LumaQStartupActivity", "startup personal info guide accepted, persisted=$persisted")
                // The splash overlay is dropped and app services are initialized before a
                // destination is chosen.
                activity.splashOverlay = null
                activity.initAppServices()
                // flag requests a fresh onboarding experiment assignment; otherwise the stored
                // onboarding stage decides where to go.
                val destination: OnboardingDestination = if (flag) {
                    try {
                        val abTest = ABTestOverrides.runtime
                            ?: throw IllegalStateException("ABTest must be initialized by the Application.")
                        // Each variant persists its matching pending journey state before
                        // returning its destination.
                        val assignment = abTest.manager.assign(ExperimentConfigs.onboardingExperiment)
                        when (assignment.effectiveVariant as OnboardingVariant) {
                            OnboardingVariant.IMMERSIVE -> {
                                LumaUtils.persistJourneyState(activity, AnalyticsRegistry.PENDING_ONBOARDING_IMMERSIVE)
                                OnboardingDestination.ONBOARDING_IMMERSIVE
                            }
                            OnboardingVariant.HOME_EMBEDDED -> {
                                LumaUtils.persistJourneyState(activity, AnalyticsRegistry.PENDING_ONBOARDING_HOME_EMBEDDED)
                                OnboardingDestination.ONBOARDING_HOME_EMBEDDED
                            }
                        }
                    } catch (exception: RuntimeException) {
                        // Any RuntimeException, including a missing ABTest runtime or a variant
                        // that fails the OnboardingVariant cast, marks onboarding completed and
                        // sends the user to the normal home.
                        OnboardingErrorReporter.reportStartupError("assignment_resolution_failed")
                        LumaUtils.persistJourneyState(activity, AnalyticsRegistry.COMPLETED)
                        OnboardingDestination.NORMAL_HOME
                    }
                } else {
                    LumaUtils.getOnboardingStage(activity)
                }
                activity.launchDestination(destination)
            }
            else -> {
                val activity: LumaQAboutActivity = target as LumaQAboutActivity
                val exception: CameraApiException = payload as CameraApiException
                if (activity.isFinishing || activity.isDestroyed) return
                // flag is passed on to handleNetworkError; after that the policies are rebuilt and
                // both progress and content are hidden.
                NetworkUtils.handleNetworkError(activity, exception, flag)
                activity.policies = activity.buildPolicies()
                activity.showProgress = false
                activity.showContent = false
            }
        }
    }
}
