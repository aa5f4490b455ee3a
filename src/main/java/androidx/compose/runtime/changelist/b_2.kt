package androidx.compose.runtime.changelist

import app.camera.creative.EngineBridge

/**
 * A deferred step; `kind` selects it. Kind 3 opens the Flutter session a bridge handshake
 * accepted (target: the session id; a: the accepted capabilities; b: the handshake request) on
 * the main thread: that session becomes the active one.
 */
class b_2(
    @JvmField val target: Any?,
    @JvmField val kind: Int,
    @JvmField val a: Any?,
    @JvmField val b: Any?,
) : () -> Any? {

    override fun invoke(): Any? = when (kind) {
        3 -> {
            EngineBridge.activeId = target as String
            Unit
        }
        else -> throw IllegalArgumentException("b_2: unknown kind $kind")
    }
}
