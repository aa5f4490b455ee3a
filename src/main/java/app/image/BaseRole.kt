package app.image

/** Which stored image a derived render starts from. */
enum class BaseRole {
    FILTER_OUTPUT,
    RELIGHT,
    REAPPLY_AFTER_RELIGHT,
}
