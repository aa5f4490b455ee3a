/*
 * Dispatches one screen action chosen by actionId. Id 0 and any unlisted id both call pickImage,
 * with false and true respectively. Id 1 resets the preview to the source image. Id 2 exports the
 * target bitmap on a background dispatcher.
 */
package app.camera3

import ai.ellalin.lumaq.ImageProcessActivity
import androidx.lifecycle.viewModelScope
import app.photo.ExportLambda
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ImageProcessCallback(val activity: ImageProcessActivity, val actionId: Int) : Function0<Unit> {
    override fun invoke() {
        when (actionId) {
            0 -> activity.pickImage(false)
            1 -> {
                val state = activity.viewModel.value.mutableState
                val sourceBitmap = state.value.sourceBitmap
                // Showing the source again and nulling target and LUT drops any generated result
                // from the state in one assignment.
                state.value = state.value.copy(previewBitmap = sourceBitmap, targetBitmap = null, generatedLUT = null)
                activity.selectedImageUri = null
            }
            2 -> {
                val context = activity
                val viewModel = activity.viewModel.value
                val onComplete = ImageProcessContentLambda(context, 0)
                val savedUri = viewModel.currentUri
                // Export needs both a saved URI and a target bitmap; if either is null, nothing
                // runs and onComplete is never invoked.
                if (savedUri != null) {
                    val targetBitmap = viewModel.mutableState.value.targetBitmap
                    if (targetBitmap != null) {
                        // Launched on Dispatchers.IO in the view model's scope, so the export runs
                        // off the main thread and is tied to the view model's lifetime.
                        viewModel.viewModelScope.launch(
                            Dispatchers.IO,
                            block = { ExportLambda(viewModel, targetBitmap, context, savedUri, onComplete).invoke() }
                        )
                    }
                }
            }

            else -> activity.pickImage(true)
        }
    }
}
