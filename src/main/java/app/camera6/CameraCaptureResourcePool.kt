/*
 * Guards the release of camera capture GPU resources with a generation counter, so that only the
 * latest release request does any work. releaseOnBackground calls invalidate, which bumps the
 * counter and cancels any scheduled future, and then queues a task on a named thread. That task
 * calls releaseIfCurrent and proceeds only if no later invalidate has run. releaseGpuResources
 * then frees the texture-cache prewarm resources and shuts down the image pools, as two
 * independent steps.
 */
package app.camera6

import android.os.SystemClock
import app.camera.creative.CleanupRunnable
import app.imaging.ImageUtils
import app.util.Logger
import app.util.ThreadPools
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

object CameraCaptureResourcePool {
    private const val TAG = "CameraCaptureResourcePool"

    /**
     * Bumped by each invalidate; a release task acts only while the value it captured is still the
     * current one.
     */
    private val generation = AtomicLong(0)
    private val lock = Any()
    /** The latch of a running resource prewarm; capture waits on it (PhotoProcessor). */
    val pendingRelease = AtomicReference<CountDownLatch?>()
    private var scheduledRelease: ScheduledFuture<*>? = null

    @JvmStatic
    fun releaseIfCurrent(expectedGeneration: Long, reason: String) = synchronized(lock) {
        // Returns true only when no invalidate has run since expectedGeneration was issued:
        // captured 3, a later invalidate makes it 4, so this release is skipped and false
        // returned.
        if (generation.get() != expectedGeneration) {
            Logger.info(
                TAG,
                "skip stale camera capture resource release: reason=$reason, generation=$expectedGeneration, current=${generation.get()}",
            )
            return@synchronized false
        }
        scheduledRelease = null
        true
    }

    fun invalidate(reason: String): Long {
        // Incremented first, so any task already queued with the old value fails its check in
        // releaseIfCurrent.
        val newGeneration = generation.incrementAndGet()
        val cancelled = synchronized(lock) {
            val pending = scheduledRelease
            scheduledRelease = null
            // cancel(false) does not interrupt a release already running; cancelled is false when
            // nothing was pending.
            pending?.cancel(false) == true
        }
        Logger.info(TAG, "camera capture resource release invalidated: reason=$reason, generation=$newGeneration, cancelled=$cancelled")
        return newGeneration
    }

    @JvmStatic
    fun releaseGpuResources(reason: String) {
        val allStart = SystemClock.elapsedRealtime()
        runCatching {
            val start = SystemClock.elapsedRealtime()
            val executor = gpu.raw.BitmapTextureCache.executor
            // get() blocks until the cleanup runnable finishes on the texture cache's executor,
            // and any exception it throws is logged by onFailure.
            executor.submit(CleanupRunnable(10)).get()
            Logger.info("CameraModePhotoProcessor", "released normal-filter GPU prewarm resources")
            Logger.info(TAG, "camera capture resource released: name=normal_filter, reason=$reason, duration=${SystemClock.elapsedRealtime() - start}ms")
        }.onFailure { Logger.error(TAG, "camera capture resource release failed: name=normal_filter, reason=$reason", it) }
        // A separate runCatching, so the pools are still shut down when the first step failed.
        runCatching {
            val start = SystemClock.elapsedRealtime()
            ImageUtils.shutdownPools()
            Logger.info(TAG, "camera capture resource released: name=raw_filter, reason=$reason, duration=${SystemClock.elapsedRealtime() - start}ms")
        }.onFailure { Logger.error(TAG, "camera capture resource release failed: name=raw_filter, reason=$reason", it) }
        Logger.info(TAG, "camera capture GPU resources released: reason=$reason, duration=${SystemClock.elapsedRealtime() - allStart}ms")
    }

    fun releaseOnBackground(reason: String) {
        // Two calls in quick succession leave the first task holding a stale generation, so only
        // the second one releases.
        val pendingGeneration = invalidate("app_background:$reason")
        ThreadPools.executeNamed("camera.capture_resources") {
            if (releaseIfCurrent(pendingGeneration, reason)) {
                releaseGpuResources(reason)
            }
        }
    }
}
