/*
 * Holds a cancel flag and a reason in atomics, so cancel and the checks may run on different
 * threads.
 */
package ai.ellalin.lumaq.relight

import app.relight.RelightCancelledException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class RelightCancellationSignal {
    private val cancelled = AtomicBoolean(false)
    private val cancelReason = AtomicReference("")

    fun cancel(cancelReason: String) {
        // The reason is stored before the flag is set, so a thread that sees the flag also sees
        // the reason; compareAndSet keeps an earlier reason.
        this.cancelReason.compareAndSet("", cancelReason)
        cancelled.set(true)
    }

    fun isCancelled(): Boolean = cancelled.get()

    fun throwIfCancelled(stage: String) {
        if (cancelled.get()) {
            throw RelightCancelledException(
                stageName = stage,
                detail = cancelReason.get(),
            )
        }
    }
}
