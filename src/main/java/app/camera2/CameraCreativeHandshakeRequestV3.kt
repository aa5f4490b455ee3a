package app.camera2

import creative.CreativeV3Utils

/**
 * Handshake request for the V3 contract; its fields match CameraCreativeHandshakeRequest but
 * comparison goes through CreativeV3Utils.
 */
data class CameraCreativeHandshakeRequestV3 (
  val minimumContractVersion: Long,
  val maximumContractVersion: Long,
  val requestedCapabilities: List<Any?>
) {
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      // Different classes never compare equal, even with the same field values.
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as CameraCreativeHandshakeRequestV3
    return CreativeV3Utils.deepEquals(minimumContractVersion, that.minimumContractVersion) &&
      CreativeV3Utils.deepEquals(maximumContractVersion, that.maximumContractVersion) &&
      CreativeV3Utils.deepEquals(requestedCapabilities, that.requestedCapabilities)
  }

  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + CreativeV3Utils.deepHash(minimumContractVersion)
    result = 31 * result + CreativeV3Utils.deepHash(maximumContractVersion)
    result = 31 * result + CreativeV3Utils.deepHash(requestedCapabilities)
    return result
  }
}
