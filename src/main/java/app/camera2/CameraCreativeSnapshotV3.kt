package app.camera2

import creative.CreativeV3Utils

/**
 * Snapshot of a V3 effect tagged with a revision; equality and hash both go through
 * CreativeV3Utils.
 */
data class CameraCreativeSnapshotV3 (
  val effect: CameraCreativeEffectV3,
  val revision: Long
) {
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as CameraCreativeSnapshotV3
    return CreativeV3Utils.deepEquals(effect, that.effect) &&
      CreativeV3Utils.deepEquals(revision, that.revision)
  }

  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + CreativeV3Utils.deepHash(effect)
    result = 31 * result + CreativeV3Utils.deepHash(revision)
    return result
  }
}
