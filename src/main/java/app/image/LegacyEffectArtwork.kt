package app.image

import android.content.Context
import android.graphics.Bitmap
import app.camera3.ImageSaver
import app.capture.RetroSparkleSnapshot
import app.imaging.RelightSupport
import app.postcard.CollageCapture
import app.postcard.PostcardConfig

// The renderers of the legacy creative.json effects (CaptureRenderer.loadLegacyEffect): each draws
// its artwork over a copy of the photo and returns it as a quality-95 JPEG. The caller's bitmap is
// never recycled.

fun RetroSparkleSnapshot.renderArtwork(context: Context, bitmap: Bitmap): ByteArray {
    val canvasBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
    try {
        RelightSupport.drawSparkleOverlay(context, canvasBitmap, this)
        return encodeArtwork(canvasBitmap)
    } finally {
        canvasBitmap.recycle()
    }
}

fun CollageCapture.renderArtwork(bitmap: Bitmap): ByteArray = encodeRendered(bitmap, renderRotated(bitmap))

fun PostcardConfig.renderArtwork(bitmap: Bitmap): ByteArray = encodeRendered(bitmap, composeOnBitmap(bitmap))

private fun encodeRendered(source: Bitmap, rendered: Bitmap): ByteArray = try {
    encodeArtwork(rendered)
} finally {
    if (rendered !== source && !rendered.isRecycled) rendered.recycle()
}

private fun encodeArtwork(bitmap: Bitmap): ByteArray = ImageSaver.encodeJpeg95(bitmap)
