package app.relight

import android.media.ImageReader
import com.google.mlkit.vision.common.InputImage

/**
 * ImageReader.OnImageAvailableListener that converts ImageReader frames to an
 * ML Kit InputImage and submits them to the owner's detector. The [processing]
 * flag keeps frames from being processed concurrently.
 */
internal class FrameImageListener(
    private val owner: QrCameraView,
    // Rotation in degrees passed to InputImage.fromMediaImage.
    private val rotation: Int,
) : ImageReader.OnImageAvailableListener {

    // Frames that arrive while paused or while another frame is in flight are closed right away.
    override fun onImageAvailable(reader: ImageReader) {
        val image = reader.acquireLatestImage() ?: return
        if (
            owner.paused ||
            !owner.processing.compareAndSet(false, true)
        ) {
            image.close()
            return
        }
        val inputImage = InputImage.fromMediaImage(image, rotation)
        owner.scanner
            .process(inputImage)
            .addOnSuccessListener(owner::onScanned)
            .addOnFailureListener(owner::onScanFailed)
            // Closes the frame and clears the processing flag on success or failure.
            .addOnCompleteListener {
                image.close()
                owner.processing.set(false)
            }
    }
}
