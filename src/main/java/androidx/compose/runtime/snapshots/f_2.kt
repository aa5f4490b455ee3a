package androidx.compose.runtime.snapshots

import ai.ellalin.lumaq.PolaroidPhotoPreviewActivity
import ai.ellalin.network.camera.CameraApiEndpoints
import ai.ellalin.network.camera.CameraAppVersionResponse
import android.app.Application
import android.app.Dialog
import app.camera.creative.ActivityStateAction
import app.camera.creative.CameraCreativeHostApiDelegate
import app.camera.creative.CameraOverlayController
import app.camera.creative.EngineBridge
import app.camera.creative.ScrollPhase
import app.camera.creative.SessionState
import app.camera2.FlutterPageReadyEvent
import app.filter.RecordLookup
import codec.ResultCallback
import app.relight.debug.CameraApiClients

/**
 * A deferred action on [target], picked by [kind]; invoke runs it and returns its result (Unit for
 * plain actions), of the type R the caller expects.
 */
@Suppress("UNCHECKED_CAST")
class f_2<R>(@JvmField val target: Any?, @JvmField val kind: Int) : () -> R {
    override fun invoke(): R = run() as R

    private fun run(): Any? {
        when (kind) {
            // The overlay finished collapsing: the collapse request is answered.
            4 -> (target as ResultCallback).onSuccess(null)
            // The creative entry bar is back in place: the actions queued during the collapse run.
            5 -> (target as CameraOverlayController).runPendingActions()
            // Flutter reported ready for the active session (target: its FlutterReadyEvent): the
            // engine takes queued requests from now on.
            6 -> {
                EngineBridge.engineState = SessionState.READY
                EngineBridge.drainPending()
            }
            // A fatal Flutter error or a close request closes the Flutter container page.
            7, 8 -> ScrollPhase.current.get()?.finish()
            // Flutter drew the pending page (target: its FlutterPageReadyEvent): the page drops its
            // loading view, and no other page opens until it closes.
            9 -> {
                val event = target as FlutterPageReadyEvent
                EngineBridge.states[event.requestId] = CameraCreativeHostApiDelegate.hiddenState
                EngineBridge.engineState = SessionState.PAGE_READY
                val page = ScrollPhase.current.get()
                if (page != null && page.intent.getStringExtra("lumaq.flutter.route_request_id") == event.requestId) {
                    ActivityStateAction(event.requestId, page).invoke()
                }
            }
            // The preview screen looks its records up in the list it shows.
            13 -> {
                val activity = target as PolaroidPhotoPreviewActivity
                return RecordLookup { id -> activity.records.firstOrNull { it.id == id } }
            }
            // The backend version check; the offer is null when no update is due.
            27 -> {
                val application = target as Application
                val dataJson = CameraApiClients.getClient(application)
                    .executeEnvelopeDataJson(CameraApiEndpoints.appVersionCheck(CameraApiClients.getEndpointParam(application)))
                return CameraAppVersionResponse.parse(dataJson).offer
            }
            else -> (target as Dialog).dismiss()
        }
        return Unit
    }
}
