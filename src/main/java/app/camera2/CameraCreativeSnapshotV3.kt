package app.camera2

import pigeon.PigeonUtils

/**
 * Snapshot of a V3 effect tagged with a revision; equality and hash both go through
 * PigeonUtils.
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
    return PigeonUtils.deepEquals(effect, that.effect) &&
      PigeonUtils.deepEquals(revision, that.revision)
  }

  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + PigeonUtils.deepHash(effect)
    result = 31 * result + PigeonUtils.deepHash(revision)
    return result
  }
}
