/*
 * Title and subtitle text for one page in one locale.
 */
package app.onboarding

data class OnboardingImmersivePageLocalization(val title: String, val subtitle: String)
