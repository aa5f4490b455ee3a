package app.relight

import ai.ellalin.lumaq.relight.RelightCancellationSignal
import android.graphics.Rect
import app.postcard.PostcardConfig
import java.io.File

/**
 * expectedInputSize may be null. The other fields are always set.
 */
data class ResolvedOutput(
    val filterOutput: File,
    val snapshot: PostcardConfig,
    val fingerprint: String,
    val expectedInputSize: RelightImageSize?,
) {
    /**
     * Writes the relight input for target: the postcard's photo region of the filter output,
     * resized and encoded by RelightSourceWriter.
     */
    fun writeRelightInput(target: File, cancellationSignal: RelightCancellationSignal) {
        RelightSourceWriter.writeRelightSource(filterOutput, target, cancellationSignal) { width, height ->
            val crop = snapshot.computePhotoRegion(width, height)
            Rect(crop.left, crop.top, crop.right, crop.bottom)
        }
    }
}
