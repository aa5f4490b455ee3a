/*
 * Names a session, a request and a reason for closing, with value equality and hashing over those
 * three strings through PigeonUtils.
 */
package app.camera2

import pigeon.PigeonUtils

data class FlutterCloseRequest (
  val sessionId: String,
  val requestId: String,
  val reason: String
) {
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as FlutterCloseRequest
    // All three must match; the same request id under a different session is a different close
    // request.
    return PigeonUtils.deepEquals(sessionId, that.sessionId) &&
      PigeonUtils.deepEquals(requestId, that.requestId) &&
      PigeonUtils.deepEquals(reason, that.reason)
  }

  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + PigeonUtils.deepHash(sessionId)
    result = 31 * result + PigeonUtils.deepHash(requestId)
    result = 31 * result + PigeonUtils.deepHash(reason)
    return result
  }
}
