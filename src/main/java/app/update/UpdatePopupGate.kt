package app.update

import ai.ellalin.lumaq.CameraCaptureActivity
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import app.util.ThreadPools
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Runs the backend version check once per process, when the camera home first resumes, and keeps
 * the update popup hidden while any owner (a notice or overlay on screen) blocks it. Main thread
 * only.
 */
object UpdatePopupGate : Application.ActivityLifecycleCallbacks {
    private val blockingOwners: MutableSet<Any> = Collections.newSetFromMap(IdentityHashMap())
    private var started = false
    private var checked = false

    @JvmField
    var controller: UpdatePopupController? = null

    @JvmStatic
    fun start(context: Context) {
        if (started) return
        started = true
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(this)
    }

    /** An owner claims (true) or releases (false) the right to keep the popup off screen. */
    @JvmStatic
    fun setBlockingOwner(owner: Any, blocking: Boolean) {
        if (blocking) {
            blockingOwners.add(owner)
        } else if (blockingOwners.remove(owner) && blockingOwners.isEmpty()) {
            controller?.show()
        }
    }

    @JvmStatic
    fun isBlocked(): Boolean = blockingOwners.isNotEmpty()

    override fun onActivityResumed(activity: Activity) {
        if (!checked && activity is CameraCaptureActivity) {
            checked = true
            controller = UpdatePopupController(activity).also { it.check() }
            // The internal build check (release server on the office network) starts at the same time.
            if (checkInProgress.compareAndSet(false, true)) {
                ThreadPools.executeNamed("internal-apk-update", CameraCaptureTask(activity, 0))
            }
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        val current = controller
        if (current != null && current.activity === activity) current.dispose()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
