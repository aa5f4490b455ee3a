/*
 * Coordinates creative presentation sessions. activate switches to the session for an effect,
 * creating it once from the registry's factory and caching it, while freeze asks the current
 * session for a snapshot under a 1000 ms timeout. Only one freeze is in flight, tracked by
 * pendingFreeze; an activate arriving meanwhile is parked in pendingEffect and pendingState and
 * replayed by flushPending once the freeze ends. finish, fail and cancelLifecycle each end a
 * freeze: they cancel the timeout and the session's job, pass the outcome to attach, clear the
 * freeze state and then flush the parked activation.
 */
package app.camera.session

import ai.ellalin.lumaq.diagnostics.CreativeStrategyRegistry
import androidx.core.view.inputmethod.TaggedCallbackAdapter
import animal.collage.snapshot.CreativeEffectId
import app.camera3.CameraInteractionHandler
import app.camera3.CreativeSnapshotResultHandler
import app.onboarding.TelemetryPayloadSupplier
import app.tasks.CreativeSpecs
import app.util.Logger
import diagnostics.TraceSpan
import diagnostics.Tracer

class CreativeStrategyManager(
    val registry: CreativeStrategyRegistry,
    val host: CameraInteractionHandler,
) {
    var strategy: PresentationSession? = null
    var pendingEffect: CreativeEffectId? = null
    var pendingState: CreativePresentationState? = null
    var pendingFreeze: CreativeSnapshotResultHandler? = null
    var cancelling = false
    var pendingCallback: TraceSpan? = null
    var disposed = false

    /**
     * Mode 0 gives a plain, non-async Handler on the main looper.
     */
    val timeoutScheduler = MainHandler(0)
    val timeoutMillis = 1_000L
    /**
     * Sessions stay cached after deactivation and are reused on the next activate for the same
     * effect.
     */
    val strategies = LinkedHashMap<CreativeEffectId, PresentationSession>()
    var freezeJob: Cancelable = Cancelable.DEFAULT_INSTANCE
    var timeoutJob: Cancelable = Cancelable.DEFAULT_INSTANCE

    fun activate(effect: CreativeEffectId, state: CreativePresentationState) {
        if (disposed) {
            return
        }
        if (pendingFreeze != null) {
            pendingEffect = effect
            pendingState = state
            return
        }
        val active = strategy
        // Re-activating the current effect only forwards the new state; the session is neither
        // deactivated nor replaced.
        if (active != null && active.surface == effect) {
            active.onGenerationChanged(state)
            return
        }
        active?.deactivate()
        var selected = strategies[effect]
        if (selected == null) {
            val next = registry.factories[effect]?.invoke()
                ?: throw IllegalArgumentException("Unregistered creative strategy")
            // A factory that returns a session for another effect throws here, before the session
            // is cached or given the host.
            require(next.surface == effect) { "Creative strategy factory returned wrong effect" }
            next.setListener(host)
            strategies[effect] = next
            selected = next
        }
        strategy = selected
        // A newly selected session, cached or fresh, is entered through onGenerationEnded.
        selected.onGenerationEnded(state)
    }

    /**
     * Freezes the active strategy for a capture: its outcome reaches [callback] through
     * TaggedCallbackAdapter.handleResult, or the freeze fails with FREEZE_TIMEOUT after
     * [timeoutMillis].
     */
    fun freeze(callback: CreativeSnapshotResultHandler, context: CreativeCaptureContext) {
        val active = strategy ?: return
        // Only one freeze may be in flight; a later request is ignored like one without a strategy.
        if (pendingFreeze != null) {
            return
        }
        pendingFreeze = callback
        // Only fail and cancelLifecycle end this span, with the error code of their reason.
        pendingCallback = Tracer.begin(CreativeSpecs.FREEZE_SPEC, TelemetryPayloadSupplier(active.surface, 18))
        val timeout = Runnable { fail(FailureReason.FREEZE_TIMEOUT) }
        // Scheduled before the strategy runs, so an outcome delivered at once cancels it.
        timeoutJob = Cancelable { timeoutScheduler.handler.removeCallbacks(timeout) }
        timeoutScheduler.handler.postDelayed(timeout, timeoutMillis)
        freezeJob = active.run(context, TaggedCallbackAdapter(this, 0))
    }

    fun finish(outcome: FreezeOutcome, state: CreativePresentationState) {
        // A finish that arrives after the freeze has already ended, for example after a timeout,
        // is ignored.
        if (disposed || pendingFreeze == null) {
            return
        }
        // Cancelling the timeout first keeps it from firing fail after a successful outcome.
        timeoutJob.cancel()
        freezeJob.cancel()
        strategy?.attach(outcome, state)
        freezeJob = Cancelable.DEFAULT_INSTANCE
        timeoutJob = Cancelable.DEFAULT_INSTANCE
        pendingFreeze = null
        cancelling = false
        pendingCallback = null
        // Flushing last lets a parked activate see pendingFreeze as null and proceed instead of
        // parking again.
        flushPending(state)
    }

    fun fail(reason: FailureReason) {
        if (cancelling) {
            return
        }
        // With no freeze in flight there is no callback to report to, so nothing happens.
        val callback = pendingFreeze ?: return
        // Set while failing so that re-entrant fail calls return early and cancelLifecycle does
        // not report a second time.
        cancelling = true
        timeoutJob.cancel()
        freezeJob.cancel()
        pendingCallback?.end(errorCode(reason))
        Logger.error("CameraCaptureActivity", "creative runtime error=${reason.name}")
        // Falls back to a generation-0 state when no activation is parked.
        strategy?.attach(FreezeOutcome.FREEZE_FAILED, pendingState ?: CreativePresentationState(0L))
        freezeJob = Cancelable.DEFAULT_INSTANCE
        timeoutJob = Cancelable.DEFAULT_INSTANCE
        pendingFreeze = null
        cancelling = false
        pendingCallback = null
        // A generation-0 state makes flushPending use the parked pendingState instead.
        flushPending(CreativePresentationState(0L))
        // The callback captured earlier is told last, after all freeze state is cleared, so it may
        // start a new freeze.
        callback.onFreezeResult(FailedOutcome(reason))
    }

    fun cancelLifecycle(state: CreativePresentationState): Boolean {
        if (disposed) {
            return false
        }
        // Returns false when no freeze is pending and true whenever one was cancelled.
        var callback: CreativeSnapshotResultHandler? = pendingFreeze ?: return false
        // A failure already in progress reports to the callback itself.
        if (cancelling) {
            callback = null
        }
        timeoutJob.cancel()
        freezeJob.cancel()
        if (!cancelling) {
            cancelling = true
            // The span is ended only when no failure has already ended it.
            pendingCallback?.end(errorCode(FailureReason.LIFECYCLE_CANCELLED))
        }
        strategy?.attach(FreezeOutcome.CANCELLED, state)
        freezeJob = Cancelable.DEFAULT_INSTANCE
        timeoutJob = Cancelable.DEFAULT_INSTANCE
        pendingFreeze = null
        cancelling = false
        pendingCallback = null
        flushPending(state)
        callback?.onFreezeResult(FailedOutcome(FailureReason.LIFECYCLE_CANCELLED))
        return true
    }

    fun flushPending(state: CreativePresentationState) {
        val effect = pendingEffect ?: return
        var next = state
        // Generation 0 means the caller has no real state: with pendingState at generation 7 the
        // parked effect activates with 7, while a caller state of generation 3 wins over any
        // parked state.
        if (state.generation == 0L) {
            pendingState?.let { next = it }
        }
        pendingEffect = null
        pendingState = null
        activate(effect, next)
    }

    companion object {
        @JvmStatic
        fun errorCode(reason: FailureReason): String = when (reason.ordinal) {
            0 -> "freeze_timeout"
            1 -> "snapshot_invalid"
            2 -> "strategy_unavailable"
            3 -> "lifecycle_cancelled"
            else -> throw NoWhenBranchMatchedException()
        }
    }

}
