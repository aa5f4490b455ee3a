package app.camera2

import creative.CreativeV4Utils

data class CameraCreativeIntentV4 (
  val requestId: String,
  val effect: ActionsContent
) {
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as CameraCreativeIntentV4
    // Uses CreativeV4Utils rather than PigeonUtils; hashCode must use the matching deepHash so
    // equal intents hash alike.
    return CreativeV4Utils.deepEquals(requestId, that.requestId) &&
      CreativeV4Utils.deepEquals(effect, that.effect)
  }

  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + CreativeV4Utils.deepHash(requestId)
    result = 31 * result + CreativeV4Utils.deepHash(effect)
    return result
  }
}
