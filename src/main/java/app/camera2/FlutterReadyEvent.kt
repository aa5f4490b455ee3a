/*
 * Carries a session id, a contract version and an artifact id as a value. Two instances are equal
 * only when the runtime class and all three fields match.
 */
package app.camera2

import pigeon.PigeonUtils

data class FlutterReadyEvent(
    val sessionId: String,
    val contractVersion: Long,
    val flutterArtifactId: String
) {
    override fun equals(other: Any?): Boolean {
        if (other == null || other.javaClass != javaClass) {
            return false
        }
        if (this === other) {
            return true
        }
        val that = other as FlutterReadyEvent
        return PigeonUtils.deepEquals(sessionId, that.sessionId) &&
            PigeonUtils.deepEquals(contractVersion, that.contractVersion) &&
            PigeonUtils.deepEquals(flutterArtifactId, that.flutterArtifactId)
    }

    override fun hashCode(): Int {
        var result = javaClass.hashCode()
        // The non-null String is hashed with its own hashCode, while the other two fields go
        // through PigeonUtils.deepHash. Each is folded in with a multiplier of 31.
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + PigeonUtils.deepHash(contractVersion)
        result = 31 * result + PigeonUtils.deepHash(flutterArtifactId)
        return result
    }
}
