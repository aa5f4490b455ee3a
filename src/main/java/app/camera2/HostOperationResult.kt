/*
 * Reports the outcome of a host call as an accepted flag, a code and a trace id. It is what
 * CameraCreativeHostApi.applyIntent returns inside the one-element success reply.
 */
package app.camera2

import pigeon.PigeonUtils

data class HostOperationResult(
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
        val that = other as HostOperationResult
        return PigeonUtils.deepEquals(accepted, that.accepted) &&
            PigeonUtils.deepEquals(code, that.code) &&
            PigeonUtils.deepEquals(traceId, that.traceId)
    }

    override fun hashCode(): Int {
        var result = javaClass.hashCode()
        result = 31 * result + PigeonUtils.deepHash(accepted)
        // code cannot be null, so its own hashCode is used directly.
        result = 31 * result + code.hashCode()
        result = 31 * result + PigeonUtils.deepHash(traceId)
        return result
    }
}
