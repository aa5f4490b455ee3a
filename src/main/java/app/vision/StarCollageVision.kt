/*
 * Puts a hand-and-face tracker session behind a lifecycle of prepare, pause, resume, reset, submit
 * and release, and hands frame work to a FrameScheduler on a named video executor. Two locks are
 * used. lock guards the facade's state, session and scheduler, and each scheduler's own lock
 * guards its pipeline state, generation, timestamp and single pending-frame slot. Callbacks for
 * discarded or superseded frames run after those locks are dropped, and their exceptions are
 * swallowed. Once a scheduler is published it owns the session and closes it through
 * onReleasedAndIdle; the facade closes a session directly only when no scheduler holds it.
 */
package app.vision

import ai.ellalin.lumaq.diagnostics.MapSupplier
import android.content.Context
import app.camera.creative.LongValueSupplier
import app.util.ThreadPools
import diagnostics.Tracer
import app.postcard.MultiActionCallback
import app.gesture.model.ErrorCode2
import app.gesture.model.Failure
import app.gesture.model.PipelineState
import app.gesture.model.Success
import app.gesture.model.VisionFrame
import app.gesture.model.VisionObservation
import app.gesture.model.VisionResult
import app.gesture.model.VisionResultListener
import app.gesture.model.SubmitResult
import app.gesture.model.VisionConfig
import app.gesture.model.VisionException
import java.util.Locale

public class StarCollageVision(
  context: Context,
  private val configuration: VisionConfig = VisionConfig.DEFAULT,
  private val runtimeMode: RuntimeMode = RuntimeMode.HAND_AND_FACE
) : AutoCloseable {
  /**
   * Guards state, session and scheduler. It is not held while trackers load or while callbacks
   * run.
   */
  internal val lock = Any()
  private val analyticsClient = StarCollageTaskLoader(context.applicationContext)

  /**
   * Volatile so that unlocked reads see the latest value; every write in this class happens under
   * lock.
   */
  @Volatile
  internal var state = SessionState.IDLE
  internal var session: RuntimePair? = null
  private var scheduler: FrameScheduler? = null

  @Throws(VisionException::class)
  public fun prepare() {
    // A second prepare that finds PREPARING returns at once without waiting for the first one, so
    // the facade may not be ready yet when that call returns.
    synchronized(lock) {
      when (state) {
        SessionState.PREPARING,
        SessionState.READY,
        SessionState.PAUSED -> return
        SessionState.RELEASED -> {
          throw VisionException(
            ErrorCode2.RELEASED,
            "StarCollageVision cannot be prepared after release.",
            null
          )
        }
        SessionState.IDLE,
        SessionState.FAILED -> Unit
      }
      state = SessionState.PREPARING
    }

    val span = Tracer.begin(StarCollageVisionContract.PREPARE_CONTRACT, MapSupplier(configuration, runtimeMode, 8))
    // Non-null exactly while prepare itself still owns the loaded session, which tells the catch
    // blocks whether they must close it.
    var loadedSession: RuntimePair? = null
    try {
      val createdSession = analyticsClient.loadTrackers(configuration, runtimeMode.includesHands)
      loadedSession = createdSession
      val processingExecutor = ThreadPools.getNamedExecutor(VIDEO_EXECUTOR_NAME)
      // The third argument is the cleanup that closes this session; it is reached through
      // onReleasedAndIdle.
      val processedScheduler = FrameScheduler(processingExecutor, { processFrame(it) }) {
        releaseSession(createdSession)
      }
      processedScheduler.markReady()
      // State is checked again because release may have run during loading. In that case release
      // found no scheduler or session to close, so prepare must clean up itself.
      val published = synchronized(lock) {
        if (state == SessionState.RELEASED) {
          false
        } else {
          session = createdSession
          scheduler = processedScheduler
          state = SessionState.READY
          true
        }
      }
      if (!published) {
        // Released while loading: the unpublished scheduler's cleanup closes the session.
        loadedSession = null
        runCatching { processedScheduler.onReleasedAndIdle.invoke() }
        span.fail(ErrorCode2.RELEASED.name.lowercase(Locale.ROOT))
        return
      }
      // From here on the scheduler owns the session.
      loadedSession = null
      StarCollageVisionContract.finishSpan(span, createdSession.delegate)
    } catch (exception: VisionException) {
      loadedSession?.let { releaseSession(it) }
      // A release that happened in the meantime is not overwritten with FAILED.
      synchronized(lock) { if (state != SessionState.RELEASED) state = SessionState.FAILED }
      span.fail(exception.errorCode.name.lowercase(Locale.ROOT))
      throw exception
    } catch (throwable: Throwable) {
      loadedSession?.let { releaseSession(it) }
      synchronized(lock) { if (state != SessionState.RELEASED) state = SessionState.FAILED }
      span.fail("task_initialization_failed")
      throw VisionException(
        ErrorCode2.TASK_INITIALIZATION_FAILED,
        "StarCollageVision prepare failed.",
        throwable
      )
    }
  }

  @Throws(VisionException::class)
  public fun reset(timestamp: Long) {
    val span = Tracer.begin(StarCollageVisionContract.LIFECYCLE_CONTRACT, LongValueSupplier(timestamp, 1))
    try {
      // The scheduler reference is taken under lock, but reset runs on it after that lock is
      // dropped.
      val currentScheduler = synchronized(lock) { scheduler }
        ?: throw VisionException(
          ErrorCode2.NOT_PREPARED,
          "StarCollageVision must be prepared before reset.",
          null
        )
      currentScheduler.reset(timestamp)
      span.end()
    } catch (exception: VisionException) {
      span.fail(exception.errorCode.name.lowercase(Locale.ROOT))
      throw exception
    }
  }

  public fun pause() {
    val currentScheduler = synchronized(lock) { scheduler } ?: return
    val pendingCallback = synchronized(currentScheduler.lock) {
      // Only a READY pipeline is paused. Bumping resetCount moves the scheduler past the epoch
      // stored in any Pending created earlier, and the one pending frame is removed from its slot.
      if (currentScheduler.state != PipelineState.READY) {
        null
      } else {
        currentScheduler.state = PipelineState.PAUSED
        currentScheduler.resetCount += 1L
        val callback = currentScheduler.pendingFrame?.callback
        currentScheduler.pendingFrame = null
        callback
      }
    }
    if (pendingCallback != null) {
      // The caller of the dropped frame gets the scheduler's discarded result instead of a
      // detection.
      val discarded = currentScheduler.discardedResult()
      try {
        pendingCallback.invoke(discarded)
      } catch (ignored: Throwable) {
      }
    }
    synchronized(lock) {
      // The facade moves to PAUSED only from READY, so a facade that is already released keeps its
      // state.
      if (state == SessionState.READY) {
        state = SessionState.PAUSED
      }
    }
  }

  @Throws(VisionException::class)
  public fun resume() {
    val currentScheduler = synchronized(lock) { scheduler }
      ?: throw VisionException(
        ErrorCode2.NOT_PREPARED,
        "StarCollageVision must be prepared before resume.",
        null
      )
    synchronized(currentScheduler.lock) {
      when (currentScheduler.state) {
        // Only a PAUSED or already READY pipeline is accepted, and the facade is set to READY only
        // after that check passes.
        PipelineState.PAUSED -> currentScheduler.state = PipelineState.READY
        PipelineState.READY -> Unit
        PipelineState.RELEASED -> throw VisionException(
          ErrorCode2.RELEASED,
          "StarCollageVision scheduler is released.",
          null
        )
        PipelineState.IDLE,
        PipelineState.CREATING,
        PipelineState.CLOSING_PIPELINE -> throw VisionException(
          ErrorCode2.NOT_PREPARED,
          "StarCollageVision scheduler is not paused or ready.",
          null
        )
      }
    }
    synchronized(lock) { state = SessionState.READY }
  }

  @Throws(VisionException::class)
  public fun submit(frame: VisionFrame, callback: VisionResultListener): SubmitResult {
    val currentScheduler = synchronized(lock) { scheduler }
      ?: throw VisionException(
        ErrorCode2.NOT_PREPARED,
        "StarCollageVision must be prepared before submit.",
        null
      )
    // frameDuration serves as the camera generation. For example, generation 0 or timestamp -1 is
    // rejected before the scheduler lock is taken.
    val generation = frame.frameDuration
    val timestamp = frame.timestamp
    val actionCallback = MultiActionCallback(callback, 3)
    if (generation <= 0L || timestamp < 0L) {
      throw VisionException(
        ErrorCode2.INVALID_FRAME,
        "StarCollageVision generation and timestamp must be non-negative and generation must be positive.",
        null
      )
    }

    var prepared: Pending? = null
    var replacedCallback: MultiActionCallback? = null
    val result = synchronized(currentScheduler.lock) {
      currentScheduler.checkPrepared()
      val activeGeneration = currentScheduler.lastGeneration
      when {
        // The first accepted frame fixes the generation. With active generation 5, a frame of
        // generation 4 fails as STALE_GENERATION and a frame of generation 6 fails as
        // GENERATION_RESET_REQUIRED.
        activeGeneration == null -> {
          currentScheduler.lastGeneration = generation
        }
        activeGeneration != generation -> {
          val code = if (generation < activeGeneration) {
            ErrorCode2.STALE_GENERATION
          } else {
            ErrorCode2.GENERATION_RESET_REQUIRED
          }
          throw VisionException(
            code,
            "Frame generation does not match the active camera generation.",
            null
          )
        }
      }
      // Timestamps must strictly increase: after 100, a second 100 is rejected. lastTimestamp
      // advances before the frame is queued, so a frame that is later superseded still counts.
      if (timestamp <= currentScheduler.lastTimestamp) {
        throw VisionException(
          ErrorCode2.TIMESTAMP_NOT_STRICTLY_INCREASING,
          "StarCollageVision timestampMs must strictly increase within a generation.",
          null
        )
      }
      currentScheduler.lastTimestamp = timestamp
      prepared = Pending(
        frame = frame,
        generation = generation,
        timestampMs = timestamp,
        callback = actionCallback,
        epoch = currentScheduler.resetCount
      )
      // One frame runs and at most one waits. An idle scheduler is marked scheduled and the frame
      // is enqueued after the lock is released; otherwise the frame takes the pending slot. For
      // example, with A running and B pending, submitting C returns QUEUED_REPLACING_PREVIOUS and
      // B fails as FRAME_SUPERSEDED.
      if (!currentScheduler.scheduled) {
        currentScheduler.scheduled = true
        SubmitResult.STARTED
      } else {
        val pending = currentScheduler.pendingFrame
        if (pending == null) {
          currentScheduler.pendingFrame = prepared
          prepared = null
          SubmitResult.QUEUED
        } else {
          replacedCallback = pending.callback
          currentScheduler.pendingFrame = prepared
          prepared = null
          SubmitResult.QUEUED_REPLACING_PREVIOUS
        }
      }
    }
    replacedCallback?.let { superseded ->
      val failure = Failure(
        VisionException(
          ErrorCode2.FRAME_SUPERSEDED,
          "Pending frame was replaced by a newer frame.",
          null
        )
      )
      try {
        superseded.invoke(failure)
      } catch (ignored: Throwable) {
      }
    }
    // prepared is still set only in the STARTED case, because both queued cases cleared it inside
    // the lock.
    prepared?.let { currentScheduler.enqueue(it) }
    return result
  }

  override fun close() {
    // Lets the facade be used in Kotlin use blocks; closing does the same as release.
    release()
  }

  public fun release() {
    val currentScheduler = synchronized(lock) {
      // Release is idempotent, so a second call returns here. Scheduler and session are detached
      // under lock, so later submit, reset and resume calls find no scheduler.
      if (state == SessionState.RELEASED) return
      state = SessionState.RELEASED
      val current = scheduler
      val currentSession = session
      scheduler = null
      session = null
      current to currentSession
    }
    val (callbackToDrop, sessionToRelease) = currentScheduler
    val firstScheduler = callbackToDrop
    if (firstScheduler != null) {
      var callbackToRelease: MultiActionCallback? = null
      var wasScheduled = false
      val released = synchronized(firstScheduler.lock) {
        if (firstScheduler.state == PipelineState.RELEASED) {
          false
        } else {
          // Bumping resetCount and clearing the pending slot mirror pause, but resume refuses a
          // RELEASED pipeline.
          firstScheduler.state = PipelineState.RELEASED
          firstScheduler.resetCount += 1L
          wasScheduled = firstScheduler.scheduled
          callbackToRelease = firstScheduler.pendingFrame?.callback
          firstScheduler.pendingFrame = null
          true
        }
      }
      if (released) {
        callbackToRelease?.let { callback ->
          val discarded = firstScheduler.discardedResult()
          try {
            callback.invoke(discarded)
          } catch (ignored: Throwable) {
          }
        }
        // While a frame is still scheduled, release does not call onReleasedAndIdle itself.
        // Otherwise the cleanup runs on the scheduler's executor, or inline when execute throws.
        if (wasScheduled) return
        runCatching { firstScheduler.executor.execute { firstScheduler.onReleasedAndIdle.invoke() } }
          .getOrElse { firstScheduler.onReleasedAndIdle.invoke() }
      }
    }
    // The session is closed here only when no scheduler was attached, because a scheduler's
    // cleanup closes its own session.
    if (callbackToDrop == null) {
      sessionToRelease?.let { releaseSession(it) }
    }
  }

  /**
   * The scheduler's inference step (run by app.update.DispatchTask kind 3 on the video executor):
   * the session's hand and face landmarks of one frame. A released facade has no session and fails
   * as RELEASED.
   */
  private fun processFrame(frame: VisionFrame): VisionResult {
    // The session is read under lock, so a frame processed after release fails instead of reaching
    // trackers that release is closing.
    val currentSession = synchronized(lock) { session }
      ?: throw VisionException(ErrorCode2.RELEASED, "StarCollageVision is released.", null)
    // A missing tracker gives an empty result for its side.
    return Success(
      VisionObservation(
        frame.timestamp,
        frame.frameDuration,
        currentSession.hand?.detect(frame).orEmpty(),
        currentSession.face?.detect(frame).orEmpty()
      )
    )
  }

  private fun releaseSession(session: RuntimePair) {
    val face = session.face
    // try/finally closes face even when closing hand throws; that exception still propagates.
    try {
      session.hand?.close()
    } finally {
      face?.close()
    }
  }

  private companion object {
    const val VIDEO_EXECUTOR_NAME = "image_processing.starcollagevision.video"
  }
}
