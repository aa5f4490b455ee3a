/*
 * Opens page requests one at a time. Requests wait in pendingQueue; drainPending moves the first
 * into the queue's error slot and starts a page activity carrying its id. ActivityStateAction
 * frees the slot and drains again when that page closes. As a Kotlin object, its states,
 * engineState and activeId are shared by every caller.
 */
package app.camera.creative

import ai.ellalin.lumaq.flutter.LumaQFlutterActivity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.camera.overlay.PlatformViewRegistry
import app.camera2.FlutterRouteRequest
import app.camera2.HostOperationResult
import app.image.NativeBridgeHandler
import java.util.UUID

object EngineBridge {
    val supportedChannels = setOf(
        "app.bootstrap.v1",
        "app.route.v2",
        "app.ready.v2",
        "app.close.v2",
        "app.diagnostics.v2",
    )
    val mainHandler = Handler(Looper.getMainLooper())
    val pendingQueue = NativeBridgeHandler(2)
    val states = mutableMapOf<String, AlbumItem?>()
    var engineState = SessionState.NOT_STARTED
    var activeId = ""

    // Moves the next queued request into the pending slot once the cached engine exists, and opens
    // its page
    fun drainPending() {
        if (engineState == SessionState.READY) {
            if (a3.l_2.c == null) {
                a3.l_2.c = a3.l_2(1)
            }
            // Without the engine entry nothing is dequeued, and requests wait for a later
            // drainPending call.
            val engine = a3.l_2.c.a.get("lumaq4_flutter_engine") as PlatformViewRegistry?
            var next: Any? = null
            if (engine != null) {
                val items = pendingQueue.items as ArrayDeque<*>
                // Only one request is in flight: nothing moves while the slot holds one.
                if (pendingQueue.error == null && !items.isEmpty()) {
                    next = items.removeFirst()
                    pendingQueue.error = next
                }
                if (next != null) {
                    engine.context.startActivity(
                        Intent(engine.context, LumaQFlutterActivity::class.java)
                            .putExtra("lumaq.flutter.route_request_id", (next as FlutterRouteRequest).requestId)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            }
        }
    }

    /**
     * An empty id never matches, even while activeId is still its initial empty value.
     */
    fun isActive(activityId: String) = activityId.isNotEmpty() && activityId == activeId

    fun createRequest(activityId: String) = HostOperationResult(
        false,
        activityId,
        UUID.randomUUID().toString(),
    )

    inline fun runOnMain(crossinline action: () -> Unit) {
        // On the main thread the action runs at once; elsewhere it is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) action()
        else mainHandler.post { action() }
    }
}
