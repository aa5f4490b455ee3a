/*
 * Acknowledges a route request by request id, with an accepted flag, a code and a trace id. Once
 * the runtime class matches, equality checks all four fields.
 */
package app.camera2

import pigeon.PigeonUtils

data class FlutterRouteAck(
    val requestId: String,
    val accepted: Boolean,
    val code: String,
    val traceId: String
) {
    override fun equals(other: Any?): Boolean {
        if (other == null || other.javaClass != javaClass) {
            return false
        }
        if (this === other) {
            return true
        }
        val that = other as FlutterRouteAck
        return PigeonUtils.deepEquals(requestId, that.requestId) &&
            PigeonUtils.deepEquals(accepted, that.accepted) &&
            PigeonUtils.deepEquals(code, that.code) &&
            PigeonUtils.deepEquals(traceId, that.traceId)
    }

    override fun hashCode(): Int {
        // Four fields are folded onto the class-hash seed. With seed s and field hashes a, b, c
        // and d, the result is (((31s+a)*31+b)*31+c)*31+d in wrapping Int arithmetic.
        var result = javaClass.hashCode()
        result = 31 * result + requestId.hashCode()
        result = 31 * result + PigeonUtils.deepHash(accepted)
        result = 31 * result + code.hashCode()
        result = 31 * result + PigeonUtils.deepHash(traceId)
        return result
    }
}
