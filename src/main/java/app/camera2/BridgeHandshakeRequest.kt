/*
 * Holds the contract version range, module version, artifact id and requested capabilities of a
 * bridge handshake request, with value equality rebuilt on PigeonUtils. equals and hashCode walk
 * the same five fields in the same order, and both depend on the runtime class, so a change to one
 * must be mirrored in the other.
 */
package app.camera2

import pigeon.PigeonUtils

data class BridgeHandshakeRequest (
  val minimumContractVersion: Long,
  val maximumContractVersion: Long,
  val flutterModuleVersion: String,
  val flutterArtifactId: String,
  val requestedCapabilities: List<Any?>
) {
  override fun equals(other: Any?): Boolean {
    // Runs before the identity check, so null or an object of any other class is never equal, even
    // one with identical fields.
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as BridgeHandshakeRequest
    return PigeonUtils.deepEquals(minimumContractVersion, that.minimumContractVersion) &&
      PigeonUtils.deepEquals(maximumContractVersion, that.maximumContractVersion) &&
      PigeonUtils.deepEquals(flutterModuleVersion, that.flutterModuleVersion) &&
      PigeonUtils.deepEquals(flutterArtifactId, that.flutterArtifactId) &&
      PigeonUtils.deepEquals(requestedCapabilities, that.requestedCapabilities)
  }

  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + PigeonUtils.deepHash(minimumContractVersion)
    result = 31 * result + PigeonUtils.deepHash(maximumContractVersion)
    result = 31 * result + PigeonUtils.deepHash(flutterModuleVersion)
    result = 31 * result + PigeonUtils.deepHash(flutterArtifactId)
    result = 31 * result + PigeonUtils.deepHash(requestedCapabilities)
    return result
  }
}
