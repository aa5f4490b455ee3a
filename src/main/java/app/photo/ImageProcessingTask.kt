/*
 * Runs one of two suspend bodies, chosen by kind, over four untyped arguments that each body casts
 * to the types it needs. With kind 0 it scales the source and reference bitmaps, builds a color
 * LUT from their bytes, and applies it on the GPU or CPU according to a stored preference. It then
 * writes the preview into the view model's UI state, with isLoading turned on for the duration of
 * the work. Any other kind checks the feedback form's texts and image URIs against the request
 * limits and builds a CameraFeedbackSubmissionRequest. The result is cast to T, so callers must
 * pick T to match the kind.
 */
package app.photo

import ai.ellalin.lumaq.R
import ai.ellalin.network.camera.CameraFeedbackSubmissionRequest
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import app.color.ColorLutProcessor
import app.prefs.SharedPrefsCache
import app.relight.debug.CameraApiClients
import app.relight.debug.StatusCodeException
import app.util.Logger
import gpu.raw.GpuDngDevelopHelper
import kotlinx.coroutines.CoroutineScope
import lut.ColorMatchInput
import java.nio.ByteBuffer

/**
 * Suspend bodies picked by [kind]. Kind 0 matches the editor's source image to a picked reference
 * for the preview; kind 1 builds the feedback request from the form's states.
 */
@Suppress("UNCHECKED_CAST")
class ImageProcessingTask<T>(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val kind: Int,
) : suspend (CoroutineScope) -> T {
    /** [completion] is the continuation slot of a compiled suspend lambda; it is not used. */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, completion: Any?, kind: Int) :
        this(first, second, third, fourth, kind)

    /**
     * Any kind other than 0 takes the feedback branch; arguments in the wrong order fail with
     * ClassCastException at the first cast.
     */
    override suspend fun invoke(scope: CoroutineScope): T = when (kind) {
        0 -> {
            val viewModel = first as PhotoViewModel
            val reference = second as Bitmap
            val source = third as Bitmap
            val onMatched = fourth as (Any?) -> Any?
            val uiState = viewModel.mutableState
            // isLoading is cleared both on success and in the catch, so an Exception during
            // matching still turns the loading state off.
            uiState.value = uiState.value.copy(isLoading = true)
            try {
                // The preview LUT (33³) is built and applied on the scaled copies; export later
                // builds the 65³ one for the full-size source.
                val scaledSource = viewModel.scaleBitmap(source)
                val scaledTarget = viewModel.scaleBitmap(reference)
                val input = ColorMatchInput(
                    viewModel.bitmapToBytes(scaledSource), scaledSource.width, scaledSource.height,
                    viewModel.bitmapToBytes(scaledTarget), scaledTarget.width, scaledTarget.height,
                )
                // lutTime covers only the LUT build, in uptime milliseconds, and is the value
                // onMatched receives.
                val t0 = SystemClock.uptimeMillis()
                val lut = viewModel.thumbnailPool.buildLut(input)
                val lutTime = SystemClock.uptimeMillis() - t0
                // The GPU path is taken when the preference is absent.
                val preview = if (SharedPrefsCache.getBoolean("ai.lm.img_proc", "enable_gpu_accel", true)) {
                    GpuDngDevelopHelper.applyLut(scaledSource, lut.data, lut.size)
                } else {
                    // The CPU path needs a fresh byte copy because applyLut rewrites it in place;
                    // copyPixelsFromBuffer then needs width × height × 4 bytes for the ARGB_8888
                    // bitmap.
                    val pixels = viewModel.bitmapToBytes(scaledSource)
                    ColorLutProcessor.applyLut(pixels, lut.data, lut.size)
                    Bitmap.createBitmap(scaledSource.width, scaledSource.height, Bitmap.Config.ARGB_8888)
                        .apply { copyPixelsFromBuffer(ByteBuffer.wrap(pixels)) }
                }
                // targetBitmap keeps the unscaled reference, while the preview has the scaled
                // size.
                uiState.value = uiState.value.copy(
                    previewBitmap = preview, targetBitmap = reference, generatedLUT = lut, isLoading = false,
                )
                // onMatched is called only after the state already holds the new preview and LUT.
                onMatched(lutTime)
            } catch (e: Exception) {
                Logger.error("LumaQ", "Color match failed", e)
                uiState.value = uiState.value.copy(isLoading = false)
            }
            // This body yields Unit, so T must be Unit for kind 0.
            Unit as T
        }
        else -> {
            val context = first as Context
            // Both texts are trimmed before the length checks, so surrounding whitespace does not
            // count toward the limits.
            val problem = (second as MutableState<String>).value.trim()
            val contact = (third as MutableState<String>).value.trim()
            val uris = (fourth as MutableState<List<Uri>>).value
            // Each limit of the request is checked first, so the form can name the one broken.
            if (problem.length > CameraFeedbackSubmissionRequest.MAX_DESCRIPTION_LENGTH) {
                throw StatusCodeException(R.string.settings_feedback_description_too_long)
            }
            if (contact.length > CameraFeedbackSubmissionRequest.MAX_CONTACT_INFO_LENGTH) {
                throw StatusCodeException(R.string.settings_feedback_contact_too_long)
            }
            if (uris.size > CameraFeedbackSubmissionRequest.MAX_IMAGE_COUNT) {
                throw StatusCodeException(R.string.settings_feedback_too_many_images)
            }
            val images = uris.mapIndexed { index, uri ->
                val mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
                // A URI of unknown type is treated as JPEG; any type other than JPEG or PNG stops
                // the whole request.
                if (mimeType != "image/jpeg" && mimeType != "image/png") {
                    throw StatusCodeException(R.string.settings_feedback_unsupported_image_type)
                }
                // Each image is read whole into memory before its size is checked; an unreadable
                // one throws IllegalArgumentException, not a StatusCodeException with a form
                // message.
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: throw IllegalArgumentException("image is unreadable")
                if (bytes.size > CameraFeedbackSubmissionRequest.MAX_IMAGE_BYTES) {
                    throw StatusCodeException(R.string.settings_feedback_image_too_large)
                }
                // Attachments are named by position: a PNG at index 1 becomes feedback_1.png.
                val extension = if (mimeType == "image/png") "png" else "jpg"
                CameraFeedbackSubmissionRequest.ImageAttachment(bytes, "feedback_$index.$extension", mimeType)
            }
            // The contact text comes before the problem text in this argument list.
            CameraFeedbackSubmissionRequest(
                contact, problem, CameraApiClients.userId, CameraApiClients.deviceId(), "android",
                CameraApiClients.APP_VERSION, CameraApiClients.BUILD_NUMBER, CameraApiClients.localeTag(), images,
            ) as T
        }
    }
}
