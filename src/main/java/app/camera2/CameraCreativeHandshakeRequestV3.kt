/*
 * Version-range and capability request for the V3 contract, whose equality is bound to its exact
 * runtime class.
 */
package app.camera2

import pigeon.PigeonUtils

/**
 * Handshake request for the V3 contract; its fields match CameraCreativeHandshakeRequest but
 * comparison goes through PigeonUtils.
 */
data class CameraCreativeHandshakeRequestV3 (
  val minimumContractVersion: Long,
  val maximumContractVersion: Long,
  val requestedCapabilities: List<Any?>
) {
  override fun equals(other: Any?): Boolean {
    // A CameraCreativeHandshakeRequest or V4 request holding the same three values still compares
    // unequal here, since the classes differ.
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as CameraCreativeHandshakeRequestV3
    return PigeonUtils.deepEquals(minimumContractVersion, that.minimumContractVersion) &&
      PigeonUtils.deepEquals(maximumContractVersion, that.maximumContractVersion) &&
      PigeonUtils.deepEquals(requestedCapabilities, that.requestedCapabilities)
  }

  override fun hashCode(): Int {
    // For fields a, b, c the result is ((K*31 + h(a))*31 + h(b))*31 + h(c), with K the class hash
    // and h each field's deepHash.
    var result = javaClass.hashCode()
    result = 31 * result + PigeonUtils.deepHash(minimumContractVersion)
    result = 31 * result + PigeonUtils.deepHash(maximumContractVersion)
    result = 31 * result + PigeonUtils.deepHash(requestedCapabilities)
    return result
  }
}
