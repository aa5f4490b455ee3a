/*
 * Base class for owners of a native handle, whose destroy runs at most once through close.
 */
package com.google.ai.edge.litert

import java.util.concurrent.atomic.AtomicBoolean

abstract class JniHandle(internal val handle: Long) : AutoCloseable {

  private val destroyed = AtomicBoolean(false)

  fun assertNotDestroyed() {
    if (destroyed.get()) {
      throw IllegalStateException("The handle has been destroyed.")
    }
  }

  final override fun close() {
    // compareAndSet lets only the first close call, even across threads, reach destroy.
    if (destroyed.compareAndSet(false, true)) {
      destroy()
    }
  }

  abstract fun destroy()
}
