package app.camera4

import android.os.Handler
import android.os.Looper
import app.collage.PaletteController
import app.collage.StarCollageThemeState
import app.palette.PostcardPaletteController
import app.palette.PostcardPaletteState
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The star collage's palette work: preview samples are analyzed on [executor] (BitmapProcessTask)
 * as a subject theme or, in postcard mode, as postcard cards, and results reach the listeners on
 * the main thread only while their generation is current. All state is guarded by [lock].
 */
class StarCollageController {
    @JvmField val lock = Any()
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    @JvmField val executor: ExecutorService = Executors.newSingleThreadExecutor()
    @JvmField val settings = PostcardPaletteController()
    @JvmField val regionTracker = PaletteController()

    @JvmField var active = false
    @JvmField var postcard = false
    @JvmField var generation = 0L
    @JvmField var regionRevision: Long? = null
    @JvmField var revision: Long? = null
    @JvmField var ready = false
    @JvmField var inFlight = false
    @JvmField var previewReady = false
    @JvmField var lastSample: PostcardPaletteState? = null

    /** Receives each postcard palette state that is still current (DeferredTask). */
    @JvmField var pendingRequest: ((PostcardPaletteState) -> Unit)? = null

    /** Receives each subject theme state that is still current. */
    @JvmField var subjectListener: ((StarCollageThemeState) -> Unit)? = null

    @JvmField var colorMatchPending = false
    @JvmField var colorMatchRequestId = 0L
    @JvmField var colorMatchStarted = false
    @JvmField var colorMatchApplied = false
    @JvmField var colorMatchResult: Any? = null

    /** True while the controller is active and still on [generation]. */
    fun isCurrent(generation: Long): Boolean = synchronized(lock) { active && this.generation == generation }

    /** Hands a subject theme state to the listener on the main thread, if its generation is still current. */
    fun onSubjectResult(state: StarCollageThemeState, generation: Long) {
        mainHandler.post {
            if (isCurrent(generation)) subjectListener?.invoke(state)
        }
    }

    /** Ends the in-flight sample of [generation], so the next preview sample may be taken. */
    fun completeRequest(generation: Long, samplingRevision: Long?) {
        synchronized(lock) {
            if (this.generation == generation && (samplingRevision == null || samplingRevision == revision)) {
                inFlight = false
            }
        }
    }
}
