package androidx.media3.exoplayer.audio

import ai.ellalin.lumaq.ui.settings.LumaQAboutActivity
import ai.ellalin.lumaq.ui.settings.LumaQMagicActivity
import app.camera3.DispatchRunnable
import app.util.ThreadPools
import app.util.ToastUtils

/**
 * Settings screen jobs; `kind` selects the job:
 * - 5: the About screen's legal step ("lumaq.about.legal" worker): the policy list is built on
 *   the screen itself, so the worker hands back to the main thread, where the progress is hidden
 *   and the developer key chord is armed (DispatchRunnable kind 17)
 * - 6: shows the outcome of the developer relight model clear on the main thread
 */
class i_2(
    @JvmField val kind: Int,
    @JvmField val activity: Any,
    @JvmField val flag: Boolean,
) : Runnable {

    override fun run() {
        when (kind) {
            5 -> ThreadPools.postToMain(DispatchRunnable(activity as LumaQAboutActivity, 17))

            6 -> {
                val host = activity as LumaQMagicActivity
                if (host.isFinishing || host.isDestroyed) return
                ToastUtils.showToast(
                    host,
                    if (flag) "Relight model data cleared" else "Relight model data not fully cleared",
                    0,
                )
            }

            else -> throw IllegalArgumentException("i_2: unknown kind $kind")
        }
    }
}
