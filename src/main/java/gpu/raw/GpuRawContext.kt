/*
 * Keeps one shared GL context and RAW renderer, built lazily on a dedicated single-thread
 * executor. initializeAsync queues setup on that executor. initialize sets up EGL, makes the
 * context current and creates the renderer's programs. Only after all of that succeeds does it
 * publish the context and renderer and set the initialized flag. Once set up, later initialize
 * calls just make the stored context current again on the calling thread.
 */
package gpu.raw

import ai.ellalin.lumaq.diagnostics.DiagnosticThreadFactory
import android.graphics.ColorSpace
import app.devicemodel.RelightSyncHelper
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object GpuRawContext {
    val executor = Executors.newSingleThreadExecutor(
        DiagnosticThreadFactory(12)
    )
    val initialized = AtomicBoolean(false)
    val srgbColorSpace: ColorSpace = ColorSpace.get(ColorSpace.Named.EXTENDED_SRGB)
    val displayP3ColorSpace: ColorSpace = ColorSpace.get(ColorSpace.Named.DISPLAY_P3)
    var glContext: RelightSyncHelper? = null
    var renderer: RawGpuDeveloper? = null

    fun initializeAsync() {
        // This check is only a fast path; a duplicate queued call is harmless because initialize
        // rechecks the flag on the single executor thread.
        if (initialized.get()) return
        executor.execute { initialize() }
    }

    fun initialize() {
        if (initialized.get()) {
            glContext?.makeCurrent()
            return
        }
        val context = RelightSyncHelper(8)
        try {
            RelightSyncHelper.setUpEgl(context)
            context.makeCurrent()
            val gpuRenderer = RawGpuDeveloper().apply { createPrograms() }
            glContext = context
            renderer = gpuRenderer
            // The flag is set last, so a failure in EGL setup or program creation leaves it false
            // and the next call retries from scratch.
            initialized.set(true)
        } catch (exception: Exception) {
            // Releases the half-built context so a retry starts fresh, then rethrows the original
            // exception to the caller.
            context.release()
            throw exception
        }
    }

    /**
     * Integer division truncates, so 2_499_999 ns reports 2 ms.
     */
    fun elapsedMs(startedAtNanos: Long): Long =
        (System.nanoTime() - startedAtNanos) / 1_000_000L

}
