package app.onboarding

/**
 * The onboarding journey state kept under "journey_state" in the "lumaq_onboarding_flow" prefs;
 * [value] is the stored text.
 */
enum class AnalyticsRegistry(val value: String) {
    PENDING_ONBOARDING_IMMERSIVE("pending_onboarding_immersive"),
    PENDING_ONBOARDING_HOME_EMBEDDED("pending_onboarding_top_pop"),
    COMPLETED("completed"),
}
