package app.camera2

import pigeon.PigeonUtils

/**
 * Same shape as the V3 snapshot but holding CameraCreativeEffectV4; equality and hash both go through
 * PigeonUtils.
 */
data class CameraCreativeSnapshotV4 (
  val effect: CameraCreativeEffectV4,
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
