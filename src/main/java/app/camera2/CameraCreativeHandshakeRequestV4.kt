package app.camera2

import creative.CreativeV4Utils

/**
 * V4 twin of the V3 request, compared and hashed through CreativeV4Utils.
 */
data class CameraCreativeHandshakeRequestV4 (
  val minimumContractVersion: Long,
  val maximumContractVersion: Long,
  val requestedCapabilities: List<Any?>
) {
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      // A V3 request with the same values is still unequal, since the class check fails first.
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as CameraCreativeHandshakeRequestV4
    return CreativeV4Utils.deepEquals(minimumContractVersion, that.minimumContractVersion) &&
      CreativeV4Utils.deepEquals(maximumContractVersion, that.maximumContractVersion) &&
      CreativeV4Utils.deepEquals(requestedCapabilities, that.requestedCapabilities)
  }

  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + CreativeV4Utils.deepHash(minimumContractVersion)
    result = 31 * result + CreativeV4Utils.deepHash(maximumContractVersion)
    result = 31 * result + CreativeV4Utils.deepHash(requestedCapabilities)
    return result
  }
}
