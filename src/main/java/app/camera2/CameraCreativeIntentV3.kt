package app.camera2

import pigeon.PigeonUtils

/** Generated class from Pigeon that represents data sent in messages. */
data class CameraCreativeIntentV3(
  val requestId: String,
  val effect: CameraCreativeEffectV3
) {
  /**
   * A null argument or one of another runtime class is unequal. Otherwise both fields are compared
   * with PigeonUtils.deepEquals.
   */
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as CameraCreativeIntentV3
    return PigeonUtils.deepEquals(requestId, that.requestId) &&
      PigeonUtils.deepEquals(effect, that.effect)
  }

  /**
   * Starts from the class hash, then folds requestId and effect via deepHash with factor 31. Field
   * order affects the result.
   */
  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + PigeonUtils.deepHash(requestId)
    result = 31 * result + PigeonUtils.deepHash(effect)
    return result
  }
}
