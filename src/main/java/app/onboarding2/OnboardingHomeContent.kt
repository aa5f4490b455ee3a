/*
 * Composable for the embedded onboarding home screen: kind 0 wraps the content in AppTheme, and
 * kind 1 hosts a full-screen classic View built by ImageDispatchFunction.
 */
package app.onboarding2

import ai.ellalin.lumaq.ui.onboarding.LumaQOnboardingHomeEmbeddedActivity
import android.content.Context
import android.view.View
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import app.image.ImageDispatchFunction
import app.theme.AppTheme

class OnboardingHomeContent(private val activity: LumaQOnboardingHomeEmbeddedActivity, private val kind: Int) {
    @Composable
    operator fun invoke() {
        // Any kind other than 0 takes the View branch, so the themed call has to pass 1 or it
        // would recurse forever.
        when (kind) {
            0 -> AppTheme.applyTheme(true, false) { OnboardingHomeContent(activity, 1)() }
            else -> AndroidView(factory = remember(activity) { ImageDispatchFunction(activity, 21) } as (Context) -> View, modifier = Modifier.fillMaxSize())
        }
    }
}
