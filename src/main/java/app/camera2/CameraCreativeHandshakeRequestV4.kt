/*
 * V4 handshake request carrying a contract version range and requested capabilities, compared and
 * hashed through PigeonUtils.
 */
package app.camera2

import pigeon.PigeonUtils

/**
 * V4 twin of the V3 request, compared and hashed through PigeonUtils.
 */
data class CameraCreativeHandshakeRequestV4 (
  val minimumContractVersion: Long,
  val maximumContractVersion: Long,
  val requestedCapabilities: List<Any?>
) {
  override fun equals(other: Any?): Boolean {
    // Exact class match rather than an is-check, so a V3 request with the same values never counts
    // as equal.
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as CameraCreativeHandshakeRequestV4
    return PigeonUtils.deepEquals(minimumContractVersion, that.minimumContractVersion) &&
      PigeonUtils.deepEquals(maximumContractVersion, that.maximumContractVersion) &&
      PigeonUtils.deepEquals(requestedCapabilities, that.requestedCapabilities)
  }

  override fun hashCode(): Int {
    // Fields are folded in declaration order; reordering them here changes every hash but not
    // equality.
    var result = javaClass.hashCode()
    result = 31 * result + PigeonUtils.deepHash(minimumContractVersion)
    result = 31 * result + PigeonUtils.deepHash(maximumContractVersion)
    result = 31 * result + PigeonUtils.deepHash(requestedCapabilities)
    return result
  }
}
