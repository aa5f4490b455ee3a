/*
 * Handles two kinds of activity result, chosen by mode. Mode 0 gets a picked image Uri and decodes
 * it into an ARGB_8888 bitmap. If the activity's imageAccessRequested flag is set, that bitmap
 * becomes the view model's source and preview. Otherwise a background ImageProcessingTask combines
 * it with the existing source. Any other mode gets a permission result and, when granted, opens
 * the image-only media picker through the activity's pickImageLauncher.
 */
package app.camera3

import ai.ellalin.lumaq.ImageProcessActivity
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.viewModelScope
import app.image.ImageDispatchFunction
import app.photo.ImageProcessingTask
import app.util.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ImagePickCallback(
        val activity: ImageProcessActivity,
        val mode: Int,
) : ActivityResultCallback<Any?> {
    override fun onActivityResult(p1: Any?) {
        when (mode) {
            0 -> {
                val viewModel by activity.viewModel
                val uri = p1 as Uri?
                if (uri != null) {
                    // Without imageAccessRequested, a uri equal to the stored selectedImageUri is
                    // refused, so the reference cannot be the source image; with the flag set, any
                    // uri is accepted.
                    if (activity.imageAccessRequested || uri != activity.selectedImageUri) {
                        try {
                            val source = ImageDecoder.createSource(activity.contentResolver, uri)
                            var bitmap = ImageDecoder.decodeBitmap(
                                    source, BitmapDecoderListener(0)
                            )
                            // A bitmap in any other config is replaced by a mutable ARGB_8888
                            // copy, so later steps always get one pixel format.
                            if (bitmap.config != Bitmap.Config.ARGB_8888) {
                                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
                            }
                            // Source path: the uri is recorded in both the activity and the view
                            // model, and the same bitmap object serves as source and preview.
                            if (activity.imageAccessRequested) {
                                activity.selectedImageUri = uri
                                viewModel.currentUri = uri
                                viewModel.mutableState.value = viewModel.mutableState.value.copy(
                                        sourceBitmap = bitmap, previewBitmap = bitmap
                                )
                            } else {
                                val viewModel = viewModel
                                val pv = ImageDispatchFunction(activity, 8)
                                // Reference path: this runs only when a source bitmap already
                                // exists; with no source the picked image is dropped without a
                                // message. The work runs on Dispatchers.Default in the view
                                // model's scope.
                                viewModel.mutableState.value.sourceBitmap?.also { base ->
                                    viewModel.viewModelScope.launch(
                                            Dispatchers.Default,
                                            block = ImageProcessingTask(viewModel, bitmap, base, pv, 0)
                                    )
                                }
                            }
                        } catch (e: Exception) {
                            // Any failure while decoding or launching is logged and reported with
                            // a short toast, and the state is left unchanged.
                            e.printStackTrace()
                            ToastUtils.showToast(
                                    activity, "Failed to load image", 0
                                                )
                        }
                    } else {
                        ToastUtils.showToast(
                                activity, "Source and Reference image cannot be same",
                                1
                                            )
                    }
                } else {
                    ToastUtils.showToast(
                            activity, "No image selected", 0
                                        )
                }
            }

            else -> {
                // Every non-zero mode expects a Boolean; any other result type would throw
                // ClassCastException here.
                val isGranted = p1 as Boolean
                if (isGranted) {
                    activity.pickImageLauncher.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                                                     )
                } else {
                    ToastUtils.showToast(
                            activity, "Permission denied", 0
                                        )
                }
            }
        }
    }

}
