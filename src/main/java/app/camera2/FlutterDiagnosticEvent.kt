/*
 * Describes a diagnostic event by session, name, level, code and trace id, all strings, with
 * equality and hashing over the five fields through PigeonUtils.
 */
package app.camera2

import pigeon.PigeonUtils

data class FlutterDiagnosticEvent (
  val sessionId: String,
  val name: String,
  val level: String,
  val code: String,
  val traceId: String
) {
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as FlutterDiagnosticEvent
    // Every field counts, so two events identical except for traceId are distinct, which matters
    // when events sit in a set or serve as map keys.
    return PigeonUtils.deepEquals(sessionId, that.sessionId) &&
      PigeonUtils.deepEquals(name, that.name) &&
      PigeonUtils.deepEquals(level, that.level) &&
      PigeonUtils.deepEquals(code, that.code) &&
      PigeonUtils.deepEquals(traceId, that.traceId)
  }

  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + PigeonUtils.deepHash(sessionId)
    result = 31 * result + PigeonUtils.deepHash(name)
    result = 31 * result + PigeonUtils.deepHash(level)
    result = 31 * result + PigeonUtils.deepHash(code)
    result = 31 * result + PigeonUtils.deepHash(traceId)
    return result
  }
}
