/*
 * Renders one Bitmap through a GPU shader pass and returns the result as a new ARGB_8888 Bitmap,
 * packaged as a Callable. call() makes sure the shared renderer exists, uploads the source as a
 * texture, draws one pass into an RGBA8 target texture with size, crop and scale uniforms, then
 * attaches that texture to a new framebuffer to read its pixels back. The finally block frees all
 * three GL objects whether the copy succeeds or throws.
 */
package gpu.raw

import android.graphics.Bitmap
import android.opengl.GLES20
import java.util.concurrent.Callable

/**
 * GPU 渲染任务。
 * 上传 Bitmap → GL shader 处理 → 回读像素 → 返回最终 Bitmap。
 */
internal class BitmapRenderTask(
    val source: Bitmap,
    val targetWidth: Int,
    val targetHeight: Int,
    val scale: Float,
    val cropX: Float,
    val cropY: Float,
) : Callable<Bitmap> {

    override fun call(): Bitmap {
        // Runs before the texture helpers below, which issue GL calls of their own.
        BitmapTextureCache.initRenderer()
        val shaders = BitmapTextureCache.renderer
            ?: throw IllegalStateException("NormalFilterPipelineRenderer not initialized")

        val sourceTexture = GpuDngDevelopHelper.createTextureFromBitmap(source, false)
        val targetTexture = GpuDngDevelopHelper.createRgba8Texture(targetWidth, targetHeight)
        // Holds 0 until glGenFramebuffers fills it; if an earlier step throws, finally deletes
        // name 0, which GL silently ignores.
        val fbos = IntArray(1)
        try {

        val srcW = source.width
        val srcH = source.height
        shaders.beginPass(
            program = shaders.colorProgram,
            targetTexture = targetTexture,
            width = targetWidth,
            height = targetHeight,
            clear = true,
        )
        NormalFilter.bindTextureUniform(shaders.colorProgram, "uSource", sourceTexture, 0)
        val srcSizeLoc = GLES20.glGetUniformLocation(shaders.colorProgram, "uSourceSize")
        GLES20.glUniform2f(srcSizeLoc, srcW.toFloat(), srcH.toFloat())
        val tgtSizeLoc = GLES20.glGetUniformLocation(shaders.colorProgram, "uTargetSize")
        GLES20.glUniform2f(tgtSizeLoc, targetWidth.toFloat(), targetHeight.toFloat())
        val cropLoc = GLES20.glGetUniformLocation(shaders.colorProgram, "uCropOrigin")
        GLES20.glUniform2f(cropLoc, cropX, cropY)
        val scaleLoc = GLES20.glGetUniformLocation(shaders.colorProgram, "uScale")
        GLES20.glUniform1f(scaleLoc, scale)
        shaders.drawQuad(shaders.colorProgram)

        // A separate framebuffer is built for readback so the pixels come from targetTexture
        // regardless of which framebuffer the pass left bound.
        GLES20.glGenFramebuffers(1, fbos, 0)
        val readbackFbo = fbos[0]
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, readbackFbo)
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER,
            GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D,
            targetTexture,
            0,
        )
        val pixels = GpuDngDevelopHelper.readPixelsBuffer(targetWidth, targetHeight)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)

        // copyPixelsFromBuffer copies in buffer order and needs at least width * height * 4 bytes,
        // e.g. 3,145,728 for 1024x768.
        val result = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
        result.copyPixelsFromBuffer(pixels)

        return result
        } finally {
            // GL objects are released once the pixels have been copied into result, or when the
            // render fails.
            GpuDngDevelopHelper.deleteTexture(sourceTexture)
            GpuDngDevelopHelper.deleteTexture(targetTexture)
            GLES20.glDeleteFramebuffers(1, fbos, 0)
        }
    }
}
