/*
 * Holds the state used to resume loadCacheStats. On resume it stores the result, sets the top bit
 * of flags, and re-enters loadCacheStats with null arguments and this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.relight.debug

import androidx.compose.runtime.MutableState
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class ComposeSuspendContinuation(
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var firstArg: Any? = null
    var secondArg: Any? = null
    var stateHolder: MutableState<CacheBackupStats?>? = null
    var result: Any? = null
    var flags: Int = 0

    override fun invokeSuspend(value: Result<Any?>): Any? {
        result = value
        flags = flags or Integer.MIN_VALUE
        return loadCacheStats(null, null, this)
    }
}
