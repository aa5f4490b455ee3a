/*
 * Bundles the locale tag, theme mode, auth state and album revision into one message value, and
 * replaces the data class's generated equality and hashing with field-by-field PigeonUtils
 * comparisons.
 */
package app.camera2

import pigeon.PigeonUtils

data class AppBootstrapSnapshot (
  val localeTag: String,
  val themeMode: ThemeMode,
  val authState: AuthState,
  val albumRevision: Long

) {
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as AppBootstrapSnapshot
    return PigeonUtils.deepEquals(localeTag, that.localeTag) &&
      PigeonUtils.deepEquals(themeMode, that.themeMode) &&
      PigeonUtils.deepEquals(authState, that.authState) &&
      PigeonUtils.deepEquals(albumRevision, that.albumRevision)
  }

  override fun hashCode(): Int {
    // The hash starts from the class hash and folds each field in as 31 * result + fieldHash, in
    // declaration order. localeTag uses its own hashCode and the other three use
    // PigeonUtils.deepHash.
    var result = javaClass.hashCode()
    result = 31 * result + localeTag.hashCode()
    result = 31 * result + PigeonUtils.deepHash(themeMode)
    result = 31 * result + PigeonUtils.deepHash(authState)
    result = 31 * result + PigeonUtils.deepHash(albumRevision)
    return result
  }
}
