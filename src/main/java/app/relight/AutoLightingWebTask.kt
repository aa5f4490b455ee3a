/*
 * Runs one of two background template operations for the web bridge and posts the outcome to the
 * main thread. Operation 0 persists a template into the record destination's photo directory, and
 * any other value invalidates that directory's cache. Both paths first check the bridge's
 * cancellation signal and then parse the request JSON. Failures are captured with runCatching, so
 * ResultCallback gets only the exception or null, plus the callback id; it is passed 1 from the
 * persist path and 0 from the invalidate path.
 */
package app.relight

import app.util.ThreadPools

class AutoLightingWebTask(
    private val owner: RelightWebBridge,
    private val requestJson: String?,
    private val callbackId: String,
    private val operation: Int,
) : Runnable {
    override fun run() {
        when (operation) {
            0 -> {
                val signal = owner.cancellationSignal
                val result =
                    runCatching {
                        signal.throwIfCancelled("web_auto_lighting_persist")
                        val payload =
                            RelightWebBridge.parseBridgePayload(requestJson)
                                ?: throw IllegalArgumentException("invalid auto lighting persistence payload")
                        TemplateUtil.persistTemplate(
                            owner.activity.applicationContext,
                            owner.requireRecordDestination().photoDir,
                            payload,
                            signal,
                        )
                    }
                // A cancellation, a null parse result or a failure while persisting all reach the
                // callback as a non-null exception, and success passes null, so nothing is thrown
                // out of run.
                ThreadPools.postToMain(ResultCallback(owner, result.exceptionOrNull(), callbackId, 1))
            }

            else -> {
                val signal = owner.cancellationSignal
                val result =
                    runCatching {
                        signal.throwIfCancelled("web_auto_lighting_invalidate")
                        val payload =
                            RelightWebBridge.parseBridgePayload(requestJson)
                                ?: throw IllegalArgumentException("invalid auto lighting invalidation payload")
                        TemplateUtil.invalidateCache(owner.requireRecordDestination().photoDir, payload, signal)
                    }
                ThreadPools.postToMain(ResultCallback(owner, result.exceptionOrNull(), callbackId, 0))
            }
        }
    }
}
