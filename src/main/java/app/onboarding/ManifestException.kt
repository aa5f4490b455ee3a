/*
 * Exception that carries a ManifestError; its message is the enum name in lowercase.
 */
package app.onboarding

import java.util.Locale

internal class ManifestException(val reason: ManifestError, cause: Exception? = null) :
    IllegalArgumentException(reason.name.lowercase(Locale.ROOT), cause)
