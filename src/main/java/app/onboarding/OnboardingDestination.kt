package app.onboarding

/** The screen that startup opens after the privacy consent. */
enum class OnboardingDestination { NORMAL_HOME, ONBOARDING_HOME_EMBEDDED, ONBOARDING_IMMERSIVE }
