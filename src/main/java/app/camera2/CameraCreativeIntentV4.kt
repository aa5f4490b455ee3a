/*
 * Pairs a request id with a V4 creative effect, and defines equality and hashing over both fields
 * through PigeonUtils.
 */
package app.camera2

import pigeon.PigeonUtils

data class CameraCreativeIntentV4 (
  val requestId: String,
  val effect: CameraCreativeEffectV4
) {
  override fun equals(other: Any?): Boolean {
    // A null or foreign-class argument returns false before any field is read.
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as CameraCreativeIntentV4
    // Uses PigeonUtils; hashCode must use the matching deepHash so
    // equal intents hash alike.
    return PigeonUtils.deepEquals(requestId, that.requestId) &&
      PigeonUtils.deepEquals(effect, that.effect)
  }

  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + PigeonUtils.deepHash(requestId)
    result = 31 * result + PigeonUtils.deepHash(effect)
    return result
  }
}
