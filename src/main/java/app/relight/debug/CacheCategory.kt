package app.relight.debug

/** What the clear-cache screen clears: the app album's photos or the temporary files. */
enum class CacheCategory {
    APP_ALBUM,
    TEMPORARY,
}
