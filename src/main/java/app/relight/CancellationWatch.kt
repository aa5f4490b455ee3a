/*
 * Bundles a worker thread with an atomic running flag as one value.
 */
package app.relight

import java.util.concurrent.atomic.AtomicBoolean

data class CancellationWatch(
    val running: AtomicBoolean,
    val thread: Thread
)
