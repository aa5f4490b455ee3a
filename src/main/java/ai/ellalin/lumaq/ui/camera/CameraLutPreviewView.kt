/*
 * A TextureView that owns one background render thread and posts EGL and renderer work to it from
 * its UI-side callbacks. The thread is created lazily under a lock and is dropped on detach. A
 * generation counter is bumped on surface arrival, surface loss and detach, and each task is given
 * the value current when it was posted. Draw requests are coalesced through the renderScheduled
 * flag. LUT, white-balance and listener state sit in atomic or volatile fields so the render
 * thread can read them. Every path shown here sets alpha to 0.
 */
package ai.ellalin.lumaq.ui.camera

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.AttributeSet
import android.view.TextureView
import app.camera.FramePool
import app.camera.overlay.EglSurfaceManager
import app.camera3.DispatchTask
import app.camera4.CameraInputSurfaceListener
import app.camera4.CameraLutRenderer
import app.camera4.DrawTask
import app.camera4.LutState
import app.camera4.FilteredPreviewFrameStamp
import app.camera4.InitializeSurfaceTask
import app.camera4.PreviewAction
import app.camera4.ViewportAction
import app.camera4.WhiteBalanceScale
import app.util.Logger
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.function.LongToIntFunction

class CameraLutPreviewView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : TextureView(context, attrs), TextureView.SurfaceTextureListener {
    /**
     * Built with this view, so the renderer can reach the shared state below.
     */
    @JvmField internal val renderer = CameraLutRenderer(this)
    @JvmField val eglState = EglSurfaceManager()
    val lutReference = AtomicReference<LutState?>()
    val whiteBalance = AtomicReference(WhiteBalanceScale.NEUTRAL)
    /**
     * Starts at -1 until setLutBitItem records a LUT generation.
     */
    val latestGeneration = AtomicLong(-1L)
    /**
     * Set by scheduleRender before it posts a DrawTask. It is cleared there when no handler
     * exists, and on detach.
     */
    @JvmField val renderScheduled = AtomicBoolean(false)
    @JvmField val surfaceAvailable = AtomicBoolean(false)
    @JvmField internal val lock = Any()
    @JvmField val mainHandler = Handler(Looper.getMainLooper())

    @JvmField @Volatile var detached = false
    @JvmField @Volatile var whiteBalanceHold = false
    @Volatile var whiteBalanceValidator: LongToIntFunction? = null
    @Volatile var renderFlag = false
    /**
     * Written from the view's lifecycle callbacks; tasks capture the value current when they are
     * posted.
     */
    @JvmField @Volatile var generation = 0L
    var handlerThread: HandlerThread? = null
    @JvmField internal var handler: Handler? = null

    @JvmField @Volatile var frameMailbox: FramePool? = null

    @Volatile var filteredFrameListener: ((FilteredPreviewFrameStamp) -> Unit)? = null

    @Volatile private var surfaceFrameListener: (() -> Unit)? = null
    @JvmField @Volatile var cameraInputSurfaceListener: CameraInputSurfaceListener? = null

    init {
        // Starts with no EGL display, context or surface. The render thread is started right away,
        // so posts made before attachment have a target.
        eglState.eglDisplay = EGL14.EGL_NO_DISPLAY
        eglState.eglContext = EGL14.EGL_NO_CONTEXT
        eglState.eglSurface = EGL14.EGL_NO_SURFACE
        surfaceTextureListener = this
        isOpaque = true
        visibility = VISIBLE
        alpha = 0f
        ensureHandler()
    }

    /**
     * Records the LUT generation, drops the current LUT and hides the view before queuing
     * PreviewAction 0 on the render thread.
     */
    fun setLutBitItem(lutGeneration: Long) {
        latestGeneration.set(lutGeneration)
        lutReference.set(null)
        alpha = 0f
        postToRenderThread { PreviewAction(this, 0).invoke() }
    }

    /**
     * Like setLutBitItem but leaves latestGeneration alone, and queues PreviewAction 4.
     */
    fun clearPreview() {
        lutReference.set(null)
        alpha = 0f
        postToRenderThread { PreviewAction(this, 4).invoke() }
    }

    /**
     * Returns the existing handler or starts a new thread. After onDetachedFromWindow has nulled
     * the handler, the next call here starts a fresh thread.
     */
    fun ensureHandler(): Handler =
        synchronized(lock) {
            handler ?: HandlerThread("LumaQ-LutPreview").let { thread ->
                thread.start()
                Handler(thread.looper).also {
                    handlerThread = thread
                    handler = it
                }
            }
        }

    /**
     * Frees the renderer and EGL on the calling thread, then posts a DrawTask carrying the failed
     * generation to the view's own message queue.
     */
    fun onEglFailure(operation: String, failedGeneration: Long, error: RuntimeException) {
        Logger.error(
            "CameraLutPreviewView",
            "LUT TextureView EGL $operation failed: generation=$failedGeneration",
            error,
        )
        renderer.release()
        eglState.releaseEgl()
        post(DrawTask(failedGeneration, this))
    }

    /**
     * Always goes through ensureHandler, so the work is queued even after detach, unlike
     * scheduleRender.
     */
    fun postToRenderThread(work: () -> Unit) {
        ensureHandler().post {
            work()
        }
    }

    fun scheduleRender() {
        // Only the first caller since the flag was last cleared posts. For example, three
        // white-balance changes in a row yield one DrawTask.
        if (!renderScheduled.compareAndSet(false, true)) return
        // Reads the handler without creating one. After detach it is null, so nothing is posted
        // and the flag is reset so a later call can try again.
        synchronized(lock) { handler }?.post(
            DrawTask(this, generation, 0),
        ) ?: renderScheduled.set(false)
    }
    
    /**
     * NaN, infinite, zero or negative channels throw IllegalArgumentException before anything is
     * stored. A redraw is requested only when the new scale differs from the previous one by !=.
     */
    fun setWhiteBalanceScale(r: Float, g: Float, b: Float) {
        require(r.isFinite() && r > 0f) { "Red white-balance scale must be positive" }
        require(g.isFinite() && g > 0f) { "Green white-balance scale must be positive" }
        require(b.isFinite() && b > 0f) { "Blue white-balance scale must be positive" }
        val scale = WhiteBalanceScale(r, g, b)
        val previous = whiteBalance.getAndSet(scale)
        if (previous != scale) scheduleRender()
    }

    /**
     * Bumps the generation and takes the thread and handler out under the lock, so later
     * scheduleRender calls find none. quitSafely still runs messages already due, including the
     * release posted just before it.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        detached = true
        generation += 1L
        renderScheduled.set(false)
        val thread: HandlerThread?
        val releaseHandler: Handler?
        synchronized(lock) {
            thread = handlerThread
            releaseHandler = handler
            handlerThread = null
            handler = null
        }
        releaseHandler?.post {
            renderer.release()
            eglState.releaseEgl()
        }
        thread?.quitSafely()
    }

    override fun onSurfaceTextureAvailable(
        surface: SurfaceTexture,
        width: Int,
        height: Int,
    ) {
        // Marks the surface unavailable and starts a new generation, which InitializeSurfaceTask
        // receives.
        alpha = 0f
        surfaceAvailable.set(false)
        generation += 1L
        val expectedGeneration = generation
        postToRenderThread(
            InitializeSurfaceTask(
                view = this,
                expectedGeneration = expectedGeneration,
                active = true,
                surface = surface,
                width = width,
                height = height,
            ),
        )
    }

    /**
     * Starts a new generation, then hands the surface to DispatchTask on the render thread. With
     * no handler the surface is released here instead.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        alpha = 0f
        generation += 1L
        synchronized(lock) { handler }?.post(
            DispatchTask(view = this, surface = surface),
        ) ?: surface.release()
        return true
    }

    /**
     * Captures the current generation without bumping it, since the surface itself is unchanged.
     */
    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        val expectedGeneration = generation
        postToRenderThread { ViewportAction(expectedGeneration, this, width, height).invoke() }
    }

    /**
     * Runs for each frame the texture receives, forwarding to the listener if one is set.
     */
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        surfaceFrameListener?.invoke()
    }

    /**
     * Stores the listener before queuing PreviewAction 2, so that task can read it.
     */
    fun setCameraInputSurfaceListener(listener: CameraInputSurfaceListener) {
        cameraInputSurfaceListener = listener
        postToRenderThread { PreviewAction(this, 2).invoke() }
    }

    fun setFrameMailbox(mailbox: FramePool) {
        frameMailbox = mailbox
    }

    fun setOnFilteredFrameRenderedListener(listener: ((FilteredPreviewFrameStamp) -> Unit)?) {
        filteredFrameListener = listener
    }

    fun setOnSurfaceFrameUpdatedListener(listener: (() -> Unit)?) {
        surfaceFrameListener = listener
    }

    fun setWhiteBalanceFrameValidator(validator: LongToIntFunction) {
        whiteBalanceValidator = validator
    }

    /**
     * Releasing the hold requests a redraw; setting it does not.
     */
    fun setWhiteBalanceTransitionFrameHold(held: Boolean) {
        whiteBalanceHold = held
        if (!held) scheduleRender()
    }
}
