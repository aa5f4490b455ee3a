/*
 * Composable root for the immersive onboarding screen: kind 0 applies AppTheme and re-enters with
 * kind 1, which renders from the activity's current content state.
 */
package app.onboarding2

import ai.ellalin.lumaq.ui.onboarding.LumaQOnboardingImmersiveActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import app.theme.AppTheme

class OnboardingImmersiveContent(private val activity: LumaQOnboardingImmersiveActivity, private val kind: Int) {
    @Composable
    operator fun invoke() {
        when (kind) {
            0 -> AppTheme.applyTheme(true, false) { OnboardingImmersiveContent(activity, 1)() }
            else -> {
                val content = activity.contentState.value
                // While the content is null, a full-size black box is drawn; once content is set,
                // the screen gets both the content and the activity's back-press handler.
                if (content == null) Box(Modifier.fillMaxSize().background(Color.Black))
                else OnboardingImmersiveScreen(content, activity.backPressHandler)
            }
        }
    }
}
