package app.filter

import android.os.Handler
import android.os.Looper
import app.camera.creative.CleanupRunnable
import app.gallery.GalleryRecordUpdater
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Listeners told on the main thread when album records change.
 */
object SessionUtil {
    @JvmField
    val listeners = CopyOnWriteArrayList<GalleryRecordUpdater>()

    @JvmField
    val handler = Handler(Looper.getMainLooper())

    /** Tells every listener that the whole album changed. */
    @JvmStatic
    fun invalidate() {
        if (listeners.isEmpty()) return
        handler.post(CleanupRunnable(1))
    }
}
