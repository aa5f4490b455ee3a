/*
 * Runs one of two lifecycle steps for a page activity, picked by kind. Kind 0 makes the activity
 * the only current page and shows its stored state. Any other value detaches the activity and
 * frees the pending route slot in EngineBridge. The secondary constructors pick the kind by
 * argument order: (key, activity) for 0 and (activity, key) for 1.
 */
package app.camera.creative

import ai.ellalin.lumaq.flutter.LumaQFlutterActivity
import android.view.View
import app.camera2.FlutterRouteRequest
import java.lang.ref.WeakReference

class ActivityStateAction(
    val kind: Int,
    val activity: LumaQFlutterActivity,
    val key: String,
) : () -> Unit {
    constructor(activity: LumaQFlutterActivity, key: String) : this(1, activity, key)
    constructor(key: String, activity: LumaQFlutterActivity) : this(0, activity, key)

    override fun invoke() {
        when (kind) {
            0 -> {
                // A key with no entry, or a null entry, counts as the initial state, and any state
                // other than the two handled below throws.
                val state = EngineBridge.states[key] ?: SpringValue.initialState
                val previous = ScrollPhase.current.get()
                if (previous != null && previous !== activity) {
                    previous.finish()
                    previous.overridePendingTransition(0, 0)
                }
                ScrollPhase.current = WeakReference(activity)
                when (state) {
                    SpringValue.initialState -> activity.showLoading()
                    CameraCreativeHostApiDelegate.hiddenState -> activity.overlay?.visibility = View.GONE
                    else -> throw NoWhenBranchMatchedException()
                }
            }

            else -> {
                if (ScrollPhase.current.get() === activity) ScrollPhase.current.clear()
                EngineBridge.states.remove(key)
                val queue = EngineBridge.pendingQueue
                // The page of the pending request closed: the slot frees and the next request moves on.
                if ((queue.error as FlutterRouteRequest?)?.requestId == key) {
                    queue.error = null
                    // drainPending only acts in READY, so PAGE_READY is stepped back first.
                    if (EngineBridge.engineState == SessionState.PAGE_READY) {
                        EngineBridge.engineState = SessionState.READY
                    }
                    EngineBridge.drainPending()
                }
            }
        }
    }
}
