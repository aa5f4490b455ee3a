/*
 * Carries the host's side of a handshake: negotiated version, app version, platform, artifact id,
 * session id and capabilities. equals compares all six through PigeonUtils.deepEquals and hashCode
 * folds their deepHash values into one Int, so the two agree only while they list the same fields.
 */
package app.camera2

import pigeon.PigeonUtils

data class BridgeHandshakeResponse (
  val negotiatedContractVersion: Long,
  val hostAppVersion: String,
  val hostPlatform: String,
  val hostArtifactId: String,
  val sessionId: String,
  val capabilities: List<Any?>
) {
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as BridgeHandshakeResponse
    return PigeonUtils.deepEquals(negotiatedContractVersion, that.negotiatedContractVersion) &&
      PigeonUtils.deepEquals(hostAppVersion, that.hostAppVersion) &&
      PigeonUtils.deepEquals(hostPlatform, that.hostPlatform) &&
      PigeonUtils.deepEquals(hostArtifactId, that.hostArtifactId) &&
      PigeonUtils.deepEquals(sessionId, that.sessionId) &&
      PigeonUtils.deepEquals(capabilities, that.capabilities)
  }

  override fun hashCode(): Int {
    // Seeding with the class hash ties the result to the runtime type; each step is result*31 plus
    // the next field's hash, wrapping silently on Int overflow.
    var result = javaClass.hashCode()
    result = 31 * result + PigeonUtils.deepHash(negotiatedContractVersion)
    result = 31 * result + PigeonUtils.deepHash(hostAppVersion)
    result = 31 * result + PigeonUtils.deepHash(hostPlatform)
    result = 31 * result + PigeonUtils.deepHash(hostArtifactId)
    result = 31 * result + PigeonUtils.deepHash(sessionId)
    result = 31 * result + PigeonUtils.deepHash(capabilities)
    return result
  }
}
