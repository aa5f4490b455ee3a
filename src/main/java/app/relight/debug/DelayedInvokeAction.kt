/*
 * Suspending action that waits 1500 ms, then runs the callback; cancellation during the delay
 * skips it.
 */
package app.relight.debug

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class DelayedInvokeAction(
    val callback: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(1500L)
        callback()
    }
}
