/*
 * Two variants whose ids differ from their names: IMMERSIVE is "onboarding_guide".
 */
package app.experiment

import app.abtest.VariantInfo

enum class OnboardingVariant(override val id: String) : VariantInfo {
    IMMERSIVE("onboarding_guide"),
    HOME_EMBEDDED("onboarding_top_pop"),
}
