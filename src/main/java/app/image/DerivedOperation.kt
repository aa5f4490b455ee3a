package app.image

/** Why a derived image is rendered. */
enum class DerivedOperation {
    DERIVE_AFTER_CAPTURE,
    DERIVE_AFTER_TIMESTAMP_EDIT,
    RELIGHT,
}
