package app.onboarding

object OnboardingFlowPrefs {
    /** The journey state stored when startup cannot open an onboarding screen. */
    val defaultState = AnalyticsRegistry.COMPLETED
}
