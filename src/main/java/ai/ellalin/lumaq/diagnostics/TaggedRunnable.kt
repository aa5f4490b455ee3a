package ai.ellalin.lumaq.diagnostics

import android.app.Application
import android.content.Context

import androidx.compose.runtime.snapshots.f_2

import com.google.android.material.motion.MaterialBackOrchestrator

import io.flutter.plugin.editing.a_2
import io.flutter.plugin.platform.i_2

import app.relight.ModelDownloadCoordinator
import app.relight.RelightFeatureGate
import app.relight.FeatureState
import app.relight.DownloadPriority
import app.relight.LocalFaceParseAnalyzer

import app.camera3.CallbackDispatcher

import app.gallery.PointOfInterestTouchHandler

import app.push.VendorPushManager

import app.camera6.OverlayControl
import app.camera6.PanelState
import app.camera6.BlurPreviewOverlay

import app.prefs.SharedPrefsCache

import kotlin.jvm.internal.Ref

/**
 * A Runnable that runs one fixed action on target, chosen by kind. Target must have the type that
 * kind's branch casts to, or run throws ClassCastException. A kind outside 0..28 falls to the last
 * branch, which treats target as a BlurPreviewOverlay.
 */
class TaggedRunnable(
    val target: Any?,
    val kind: Int,
) : Runnable {

    /**
     * Kinds 1 to 15, 18 and 23 (library-internal lambdas that no project code builds) are not here.
     * Only kind 0 catches exceptions. Every other branch lets them reach the caller of run.
     */
    override fun run() {
        when (kind) {
            ZERO -> {
                // The cast is outside the try, so a target that is not a Runnable still throws.
                val task = target as Runnable
                // Failures of the wrapped task are deliberately swallowed.
                try {
                    task.run()
                } catch (e: Throwable) {
                }
            }
            SIXTEEN -> (target as f_2<*>).invoke()
            SEVENTEEN -> (target as OverlayControl).hide()
            NINETEEN -> (target as MaterialBackOrchestrator).startListeningForBackCallbacksWithPriorityOverlay()
            TWENTY -> {
                // Any state other than OPENING is left as it is, so a repeated run changes
                // nothing.
                val holder = target as a_2
                // Finish an opening transition.
                if ((holder.b_4 as PanelState) == PanelState.OPENING) {
                    holder.b_4 = PanelState.OPEN
                }
            }
            TWENTY_ONE -> {
                val handler = target as PointOfInterestTouchHandler
                val listener = handler.interactionHandler
                // Long-press timeout elapsed while the finger is still down.
                if (handler.longPressPending && handler.activePointerId != -1) {
                    val activity = listener.activity
                    // Clearing longPressPending makes this branch act once per press, even if run
                    // again for the same handler.
                    handler.longPressActive = true
                    handler.longPressPending = false
                    activity.recordInteraction("poi_long_press")
                    activity.setUserInteracting(true)
                    listener.handlePointOfInterest(handler.downX, handler.downY, 2)
                    // This is read after setUserInteracting and handlePointOfInterest, so it holds whatever
                    // value those calls leave on the activity.
                    handler.startExposureIndex = activity.exposureIndex
                }
            }
            TWENTY_TWO -> VendorPushManager.selectVendorChannel(target as Application)
            TWENTY_FOUR -> LocalFaceParseAnalyzer.releaseLandmarker(target as String, null)
            TWENTY_FIVE -> {
                // The element is read only when a download actually starts, and must then be a
                // Context.
                val contextRef = target as Ref.ObjectRef<*>
                // The check and the start happen under one lock. No other holder of
                // ModelDownloadCoordinator.lock can change the active job or the blocking flags
                // between them.
                synchronized(ModelDownloadCoordinator.lock) {
                    val job = ModelDownloadCoordinator.activeJob
                    // Start a download only when none is running and downloads are not blocked.
                    if ((job == null || !job.pending) && !ModelDownloadCoordinator.taskCreationDisabled &&
                        !ModelDownloadCoordinator.developerClearing
                    ) {
                        val context = contextRef.element as Context
                        // Reuses the priority of the last request. With no earlier request, it
                        // falls back to SILENT.
                        val priority = ModelDownloadCoordinator.lastRequest?.priority ?: DownloadPriority.SILENT
                        ModelDownloadCoordinator.startJob(context, priority, null)
                    }
                }
            }
            TWENTY_SIX -> {
                val state = target as FeatureState?
                RelightFeatureGate.refreshInFlight.set(false)
                // The in-flight flag above is cleared before this null check, so a null result
                // resets it too.
                if (state != null) {
                    // Written on every non-null result, even an unchanged one. Only listener
                    // notification depends on a change.
                    SharedPrefsCache.putBoolean(
                        "relight",
                        "relight_feature_settings_enabled",
                        state == FeatureState.ENABLED,
                    )
                    // Notify listeners only when the state actually changed.
                    if (RelightFeatureGate.featureState != state) {
                        RelightFeatureGate.featureState = state
                        // The state is updated before any listener runs.
                        for (listener in RelightFeatureGate.listeners) {
                            listener(state)
                        }
                    }
                }
            }
            TWENTY_SEVEN -> (target as CallbackDispatcher).invoke()
            TWENTY_EIGHT -> (target as i_2).d(false)
            else -> (target as BlurPreviewOverlay).hideImmediately()
        }
    }

    private companion object {
        const val ZERO: Int = 0
        const val ONE: Int = 1
        const val TWO: Int = 2
        const val THREE: Int = 3
        const val FOUR: Int = 4
        const val FIVE: Int = 5
        const val SIX: Int = 6
        const val SEVEN: Int = 7
        const val EIGHT: Int = 8
        const val NINE: Int = 9
        const val TEN: Int = 10
        const val ELEVEN: Int = 11
        const val TWELVE: Int = 12
        const val THIRTEEN: Int = 13
        const val FOURTEEN: Int = 14
        const val FIFTEEN: Int = 15
        const val SIXTEEN: Int = 16
        const val SEVENTEEN: Int = 17
        const val EIGHTEEN: Int = 18
        const val NINETEEN: Int = 19
        const val TWENTY: Int = 20
        const val TWENTY_ONE: Int = 21
        const val TWENTY_TWO: Int = 22
        const val TWENTY_THREE: Int = 23
        const val TWENTY_FOUR: Int = 24
        const val TWENTY_FIVE: Int = 25
        const val TWENTY_SIX: Int = 26
        const val TWENTY_SEVEN: Int = 27
        const val TWENTY_EIGHT: Int = 28
    }
}
