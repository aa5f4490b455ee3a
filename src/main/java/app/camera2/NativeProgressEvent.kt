/*
 * Progress report for a native operation, made of an id, kind, progress value, message key and
 * terminal flag. Equality uses PigeonUtils.deepEquals over all five fields, and the hash is folded
 * from the same fields in order.
 */
package app.camera2

import pigeon.PigeonUtils

/**
 * Generated class from Pigeon that represents data sent in messages.
 */
data class NativeProgressEvent(
  val operationId: String,
  val kind: NativeOperationKind,
  val progress: Double,
  val messageKey: String,
  val isTerminal: Boolean
) {
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as NativeProgressEvent
    return PigeonUtils.deepEquals(operationId, that.operationId) &&
      PigeonUtils.deepEquals(kind, that.kind) &&
      PigeonUtils.deepEquals(progress, that.progress) &&
      PigeonUtils.deepEquals(messageKey, that.messageKey) &&
      PigeonUtils.deepEquals(isTerminal, that.isTerminal)
  }

  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    // The two strings use their own hashCode and the other three use PigeonUtils.deepHash. Each is
    // folded in as 31 * result + hash on top of the class hash.
    result = 31 * result + operationId.hashCode()
    result = 31 * result + PigeonUtils.deepHash(kind)
    result = 31 * result + PigeonUtils.deepHash(progress)
    result = 31 * result + messageKey.hashCode()
    result = 31 * result + PigeonUtils.deepHash(isTerminal)
    return result
  }
}
