/*
 * Ties a creative effect to a revision number, with equality and hashing over both fields through
 * PigeonUtils.
 */
package app.camera2

import pigeon.PigeonUtils

data class CameraCreativeSnapshot (
  val effect: CameraCreativeEffect,
  val revision: Long
) {
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as CameraCreativeSnapshot
    // Two snapshots of the same effect but different revisions, say 3 and 4, compare unequal.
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
