/*
 * A suspending block whose work is chosen by kind. Kind 0 loads onboarding content on the
 * immersive activity, kind 1 listens for taps, and any other kind refreshes the gallery catalog on
 * the IO dispatcher and puts the result into the view model.
 */
package app.onboarding2

import ai.ellalin.lumaq.ui.onboarding.LumaQOnboardingImmersiveActivity
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import pelnerex.gallery.GalleryViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.descriptors.a_2

class OnboardingImmersiveCoroutine(private val receiver: Any?, private val kind: Int) {
    // For kind 1 the pointer scope is the invocation argument; the other kinds work on the receiver.
    suspend operator fun invoke(scope: Any?): Unit = when (kind) {
        0 -> (receiver as LumaQOnboardingImmersiveActivity).loadOnboardingContent()
        1 -> (scope as PointerInputScope).detectTapGestures(onTap = a_2(27))
        else -> {
            val viewModel = receiver as GalleryViewModel
            val catalog = withContext(Dispatchers.IO) { viewModel.catalogRepository.refreshContract(true) }
            // A null catalog ends loading and sets loadFailed; copy keeps every other state field
            // unchanged.
            if (catalog == null) viewModel.state.value = viewModel.state.value.copy(loading = false, loadFailed = true)
            else viewModel.applyCatalog(catalog)
        }
    }
}
