/*
 * Loads the native bitmap uploader library when the object is first used. It exposes two thin
 * RGBA16F wrappers: one uploads a bitmap and the other reads the current framebuffer into a
 * bitmap.
 */
package ai.ellalin.lumaq.image_processing.gpu

import android.graphics.Bitmap

object NativeBitmapTextureUploader {
    init {
        System.loadLibrary("lq_bitmap_texture_uploader")
    }

    fun uploadBitmap(bitmap: Bitmap): Int = nativeUploadRgba16f(bitmap)

    fun readCurrentFramebuffer(bitmap: Bitmap): Int = nativeReadCurrentFramebufferRgba16f(bitmap)

    private external fun nativeUploadRgba16f(bitmap: Bitmap): Int

    private external fun nativeReadCurrentFramebufferRgba16f(bitmap: Bitmap): Int
}
