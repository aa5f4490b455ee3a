/*
 * Adapts PolaroidRelightActivity callbacks to an untyped three-argument function, and mode picks
 * the behaviour. Modes 0 and 1 send a persistence or invalidation outcome, keyed by request id, to
 * the web page through the activity's web bridge. Any other mode blocks the caller while a consent
 * prompt runs on the main thread, polling every 250 ms. It then returns the chosen ConsentChoice
 * or throws ConsentPendingException. The result reference, the two flags and the latch are the
 * only state shared between the waiting thread and the main-thread prompt code.
 */
package app.camera3

import ai.ellalin.lumaq.PolaroidRelightActivity
import app.relight.CancelFlag
import app.relight.ConsentChoice
import app.relight.ConsentPendingException
import app.util.ThreadPools
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

/**
 * Each mode casts p1 to p3 to fixed types, and arguments of any other type throw
 * ClassCastException at the cast.
 */
internal class RelightBridge(private val activity: PolaroidRelightActivity,
                             private val mode: Int) : Function3<Any?, Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        when (mode) {
            0 -> {
                val requestId = p1 as String
                val ok = p2 as Boolean
                val message = p3 as String
                val bridge = activity.webBridge
                // Without a web bridge the call does nothing and still returns Unit.
                if (bridge != null) {
                    val onResult: (Boolean) -> Unit = {}
                    // A blank request id sends nothing to the page; the callback is a no-op either
                    // way.
                    if (requestId.isBlank()) {
                        onResult(false)
                    } else {
                        val payload = JSONObject().put("ok", ok).put("message", message)
                        // The argument string is the quoted id, a comma and the payload, for
                        // example "r1",{"ok":true,"message":"saved"}.
                        bridge.callWebMethod(
                            "resolveAutoLightingPersistence",
                            JSONObject.quote(requestId) + "," + payload,
                            onResult
                        )
                    }
                }
                return Unit
            }

            // Same as mode 0, except that the page method resolves an invalidation instead of a
            // persistence.
            1 -> {
                val requestId = p1 as String
                val ok = p2 as Boolean
                val message = p3 as String
                val bridge = activity.webBridge
                if (bridge != null) {
                    val onResult: (Boolean) -> Unit = {}
                    if (requestId.isBlank()) {
                        onResult(false)
                    } else {
                        val payload = JSONObject().put("ok", ok).put("message", message)
                        bridge.callWebMethod(
                            "resolveAutoLightingInvalidation",
                            JSONObject.quote(requestId) + "," + payload,
                            onResult
                        )
                    }
                }
                return Unit
            }

            else -> {
                val instance = activity
                val promptId = p1 as Long
                val waitTimeoutMs = p2 as Long
                val networkSignal = p3 as CancelFlag
                val result = AtomicReference<ConsentChoice?>()
                val waited = AtomicBoolean(false)
                val abandoned = AtomicBoolean(false)
                val done = CountDownLatch(1)
                // The prompt is shown on the main thread, and this thread waits on done, which
                // that code is handed to count down.
                ThreadPools.postToMain {
                    instance.showAutoLightingConsentOnMain(
                        waited,
                        abandoned,
                        done,
                        waitTimeoutMs,
                        result
                    )
                }
                try {
                    // await returns false on each 250 ms timeout, so cancellation is checked
                    // between waits until the latch opens.
                    while (!done.await(250, TimeUnit.MILLISECONDS)) {
                        // The first compareAndSet consumes the network cancel request, and the
                        // waited flag makes sure finishAutoLightingConsentWait is posted at most
                        // once per call.
                        if (networkSignal.cancelled.compareAndSet(true, false) && waited.compareAndSet(
                                false,
                                true
                            )
                        ) {
                            val runnable = Runnable {
                                instance.finishAutoLightingConsentWait(promptId, result, done)
                            }
                            ThreadPools.postToMain(runnable)
                            continue
                        }
                        // A cancelled relight or a destroyed activity marks the wait abandoned,
                        // has pending prompts cleared on the main thread, and ends the call with
                        // ConsentPendingException.
                        if (instance.cancelSignal.isCancelled() || instance.isDestroyed) {
                            abandoned.set(true)
                            ThreadPools.postToMain {
                                instance.abandonAutoLightingConsents("relight_cancelled")
                            }
                            throw ConsentPendingException()
                        }
                    }
                } catch (e: InterruptedException) {
                    // The interrupt status is restored before the exception replaces
                    // InterruptedException, so callers can still see it.
                    Thread.currentThread().interrupt()
                    abandoned.set(true)
                    ThreadPools.postToMain {
                        instance.abandonAutoLightingConsents("thread_interrupted")
                    }
                    throw ConsentPendingException()
                }
                // abandoned is also handed to the main-thread prompt, so it is checked again after
                // the latch opens.
                if (abandoned.get()) {
                    ThreadPools.postToMain {
                        instance.abandonAutoLightingConsents("request_abandoned")
                    }
                    throw ConsentPendingException()
                }
                // An open latch with no stored choice is treated as still pending.
                return result.get() ?: throw ConsentPendingException()
            }
        }
    }
}
