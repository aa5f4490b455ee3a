package app.onboarding

/**
 * Why the bundled onboarding package was rejected.
 */
enum class ManifestError {
    MANIFEST_INVALID,
    UNSUPPORTED_SCHEMA,
    LOCALE_MISSING,
    UNSAFE_MEDIA_PATH,
    MEDIA_MISSING,
    MEDIA_HASH_MISMATCH;

    companion object {
        val ALL_ERRORS: List<ManifestError> = entries
    }
}
