/*
 * Records a page location for a session and request, with equality and hashing over those three
 * strings through PigeonUtils.
 */
package app.camera2

import pigeon.PigeonUtils

data class FlutterPageReadyEvent (
  val sessionId: String,
  val requestId: String,
  val location: String
) {
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as FlutterPageReadyEvent
    return PigeonUtils.deepEquals(sessionId, that.sessionId) &&
      PigeonUtils.deepEquals(requestId, that.requestId) &&
      PigeonUtils.deepEquals(location, that.location)
  }

  override fun hashCode(): Int {
    // Folded in order sessionId, requestId, location, each step being result*31 plus that field's
    // hash.
    var result = javaClass.hashCode()
    result = 31 * result + PigeonUtils.deepHash(sessionId)
    result = 31 * result + PigeonUtils.deepHash(requestId)
    result = 31 * result + PigeonUtils.deepHash(location)
    return result
  }
}
