package app.camera2

import messaging.PigeonValues

data class AppBootstrapSnapshot (
  val localeTag: String,
  val themeMode: ThemeMode,
  val authState: AuthState,
  val albumRevision: Long

) {
  /**
   * Only the exact same runtime class can be equal, so a subclass instance never matches. Each
   * field is compared with deepEquals.
   */
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as AppBootstrapSnapshot
    return PigeonValues.deepEquals(localeTag, that.localeTag) &&
      PigeonValues.deepEquals(themeMode, that.themeMode) &&
      PigeonValues.deepEquals(authState, that.authState) &&
      PigeonValues.deepEquals(albumRevision, that.albumRevision)
  }

  /**
   * Starts from the class hash and folds the fields in declaration order with factor 31. localeTag
   * uses its own hashCode.
   */
  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + localeTag.hashCode()
    result = 31 * result + PigeonValues.deepHash(themeMode)
    result = 31 * result + PigeonValues.deepHash(authState)
    result = 31 * result + PigeonValues.deepHash(albumRevision)
    return result
  }
}
