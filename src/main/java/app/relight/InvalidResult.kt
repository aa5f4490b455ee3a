package app.relight

/**
 * CacheStatus variant that keeps the throwable that produced it.
 */
data class Invalid(val cause: Throwable) : CacheStatus
