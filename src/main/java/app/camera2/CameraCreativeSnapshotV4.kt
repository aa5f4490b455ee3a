package app.camera2

import creative.CreativeV4Utils

/**
 * Same shape as the V3 snapshot but holding ActionsContent; equality and hash both go through
 * CreativeV4Utils.
 */
data class CameraCreativeSnapshotV4 (
  val effect: ActionsContent,
  val revision: Long
) {
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as CameraCreativeSnapshotV4
    return CreativeV4Utils.deepEquals(effect, that.effect) &&
      CreativeV4Utils.deepEquals(revision, that.revision)
  }

  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + CreativeV4Utils.deepHash(effect)
    result = 31 * result + CreativeV4Utils.deepHash(revision)
    return result
  }
}
