package app.relight

/**
 * Why material inference is skipped for a photo.
 */
enum class RelightSkipReason
