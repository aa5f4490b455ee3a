/*
 * A handshake request limited to a contract version range and a capability list, with equality and
 * hashing built field by field on PigeonUtils.
 */
package app.camera2

import pigeon.PigeonUtils

data class CameraCreativeHandshakeRequest (
  val minimumContractVersion: Long,
  val maximumContractVersion: Long,
  val requestedCapabilities: List<Any?>
) {
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as CameraCreativeHandshakeRequest
    // Joined with &&, so comparison stops at the first field that differs; the version bounds are
    // checked before the capability list.
    return PigeonUtils.deepEquals(minimumContractVersion, that.minimumContractVersion) &&
      PigeonUtils.deepEquals(maximumContractVersion, that.maximumContractVersion) &&
      PigeonUtils.deepEquals(requestedCapabilities, that.requestedCapabilities)
  }

  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + PigeonUtils.deepHash(minimumContractVersion)
    result = 31 * result + PigeonUtils.deepHash(maximumContractVersion)
    result = 31 * result + PigeonUtils.deepHash(requestedCapabilities)
    return result
  }
}
