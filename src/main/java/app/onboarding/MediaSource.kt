package app.onboarding

/**
 * A page's media: an [Image] or a [Video].
 */
sealed interface MediaSource
