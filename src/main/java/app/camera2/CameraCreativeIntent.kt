/*
 * Message value pairing a request id with a CameraCreativeEffect. Its equality and hashing compare
 * both fields through PigeonUtils instead of Kotlin's generated versions.
 */
package app.camera2

import pigeon.PigeonUtils

/**
 * Generated class from Pigeon that represents data sent in messages.
 */
data class CameraCreativeIntent(
  val requestId: String,
  val effect: CameraCreativeEffect
) {
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as CameraCreativeIntent
    return PigeonUtils.deepEquals(requestId, that.requestId) &&
      PigeonUtils.deepEquals(effect, that.effect)
  }

  override fun hashCode(): Int {
    // The hash takes the class hash first, then adds 31 * result + deepHash for requestId and then
    // for effect, so field order affects the value.
    var result = javaClass.hashCode()
    result = 31 * result + PigeonUtils.deepHash(requestId)
    result = 31 * result + PigeonUtils.deepHash(effect)
    return result
  }
}
