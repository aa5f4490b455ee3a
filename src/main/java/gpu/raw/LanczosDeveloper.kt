/*
 * Turns a developed RGB texture into the final bitmap by cropping, resizing with a separable
 * two-pass Lanczos resample and optionally rotating 90 degrees counter-clockwise. Crop and target
 * sizes are in the oriented frame, meaning after rotation. develop picks one of three paths. It
 * reads back directly when nothing changes, runs a single rotate pass when only rotation is
 * needed, and otherwise runs horizontal then vertical resample passes through an intermediate
 * texture. develop owns the input texture and deletes it once, as soon as the pass reading it is
 * done or on exit.
 */
package gpu.raw

import android.graphics.ColorSpace
import android.opengl.GLES20.GL_NO_ERROR
import android.opengl.GLES20.GL_TEXTURE0
import android.opengl.GLES20.GL_TEXTURE_2D
import android.opengl.GLES20.glActiveTexture
import android.opengl.GLES20.glBindTexture
import android.opengl.GLES20.glDeleteTextures
import android.opengl.GLES20.glGetError
import android.opengl.GLES20.glGetUniformLocation
import android.opengl.GLES20.glUniform1i
import android.opengl.GLES20.glUniform2f

/**
 * Holds no state of its own; every GL call here needs the caller's GL context current on this
 * thread.
 */
object LanczosDeveloper {
    /**
     * Crops, resamples with a horizontal and a vertical Lanczos pass and optionally rotates
     * the texture, then reads it back. The input texture is always released.
     */
    @JvmStatic
    fun develop(
        renderer: RawOutputPasses,
        rgbTexture: Int,
        sourceWidth: Int,
        sourceHeight: Int,
        transform: RawGpuOutputTransform,
        outputColorSpace: ColorSpace
    ): RawGpuRenderResult {
        // Tracks whether the input still needs deleting, so the early release after a pass and the
        // finally block never delete it twice.
        var inputOwned = true
        fun releaseInput() {
            if (inputOwned) {
                if (rgbTexture != 0) glDeleteTextures(1, intArrayOf(rgbTexture), 0)
                inputOwned = false
            }
        }
        try {
            // With rotation, a 4000x3000 source becomes 3000x4000 in the oriented frame that the
            // crop and target are checked against.
            val orientedWidth = if (transform.rotateCounterClockwise90) {
                sourceHeight
            } else {
                sourceWidth
            }
            val orientedHeight = if (transform.rotateCounterClockwise90) {
                sourceWidth
            } else {
                sourceHeight
            }
            validateCrop(orientedWidth, orientedHeight, transform)
            val startedAt = System.nanoTime()
            // True only when the target exactly equals the oriented size, so a downscale is
            // resampled as well.
            val noUpscaling = transform.targetWidth == orientedWidth &&
                transform.targetHeight == orientedHeight
            val noCrop = transform.cropLeft == 0 &&
                transform.cropTop == 0 &&
                transform.cropWidth == orientedWidth &&
                transform.cropHeight == orientedHeight

            // Identity case: the input is read back as is, and the finally block deletes it after
            // the readback.
            if (noCrop && noUpscaling && !transform.rotateCounterClockwise90) {
                val bitmap = GpuDngDevelopHelper.readRgba16fFramebuffer(
                    rgbTexture, sourceWidth, sourceHeight, outputColorSpace
                )
                return RawGpuRenderResult(bitmap, (System.nanoTime() - startedAt) / 1_000_000.0)
            }

            // Rotation only: one rotate pass renders into a texture with swapped dimensions, with
            // no resampling.
            if (noCrop && noUpscaling && transform.rotateCounterClockwise90) {
                val finalTexture = GpuDngDevelopHelper.createRgba16fTexture(
                    orientedWidth, orientedHeight, withFramebuffer = false
                )
                val result = try {
                    renderer.beginPass(
                        renderer.rotateProgram,
                        finalTexture,
                        orientedWidth,
                        orientedHeight
                    )
                    val program = renderer.rotateProgram
                    glActiveTexture(GL_TEXTURE0)
                    glBindTexture(GL_TEXTURE_2D, rgbTexture)
                    // Points the uSource sampler at texture unit 0, where the input was just
                    // bound.
                    glUniform1i(glGetUniformLocation(program, "uSource"), 0)
                    glUniform2f(
                        glGetUniformLocation(renderer.rotateProgram, "uTargetSize"),
                        orientedWidth.toFloat(),
                        orientedHeight.toFloat()
                    )
                    renderer.drawQuad(renderer.rotateProgram)
                    checkGlError("RAW final rotation")
                    // The input is freed right after the draw, so during readback only the rotated
                    // texture remains allocated.
                    releaseInput()
                    val bitmap = GpuDngDevelopHelper.readRgba16fFramebuffer(
                        finalTexture, orientedWidth, orientedHeight, outputColorSpace
                    )
                    RawGpuRenderResult(bitmap, (System.nanoTime() - startedAt) / 1_000_000.0)
                } catch (throwable: Throwable) {
                    // Only the new texture is deleted here; the input is still owned and is
                    // released by the finally block.
                    if (finalTexture != 0) glDeleteTextures(1, intArrayOf(finalTexture), 0)
                    throw throwable
                }
                GpuDngDevelopHelper.deleteTexture(finalTexture)
                return result
            }

            // Clearing stale errors first means the check after the allocation reports only that
            // allocation's error.
            while (glGetError() != GL_NO_ERROR) {
                // Drain errors left by earlier GL calls.
            }
            // The intermediate is target width by full oriented height. The horizontal pass
            // resamples only the crop columns, for example 3000 columns down to 1500, and leaves
            // the rows for the vertical pass.
            val intermediateTexture = GpuDngDevelopHelper.createRgba16fTexture(
                transform.targetWidth, orientedHeight, withFramebuffer = false
            )
            checkGlError("RAW Lanczos horizontal target allocation")
            // Stays 0 until allocated, so the catch block deletes it only if it exists.
            var finalTexture = 0
            val result = try {
                // Rotation is folded into the horizontal pass. That pass samples the unrotated
                // source at its stored size, while the crop origin and length count oriented
                // columns.
                renderer.applyResample(
                    rgbTexture,
                    intermediateTexture,
                    sourceWidth,
                    sourceHeight,
                    transform.targetWidth,
                    orientedHeight,
                    horizontal = true,
                    sourceOrigin = transform.cropLeft.toFloat(),
                    sourceLength = transform.cropWidth.toFloat(),
                    rotateCounterClockwise90 = transform.rotateCounterClockwise90
                )
                checkGlError("RAW Lanczos horizontal pass")
                releaseInput()

                finalTexture = GpuDngDevelopHelper.createRgba16fTexture(
                    transform.targetWidth, transform.targetHeight, withFramebuffer = false
                )
                checkGlError("RAW Lanczos output target allocation")
                // The vertical pass reads the already rotated intermediate, so it applies no
                // rotation and resamples only the crop rows.
                renderer.applyResample(
                    intermediateTexture,
                    finalTexture,
                    transform.targetWidth,
                    orientedHeight,
                    transform.targetWidth,
                    transform.targetHeight,
                    horizontal = false,
                    sourceOrigin = transform.cropTop.toFloat(),
                    sourceLength = transform.cropHeight.toFloat(),
                    rotateCounterClockwise90 = false
                )
                checkGlError("RAW Lanczos vertical pass")
                val bitmap = GpuDngDevelopHelper.readRgba16fFramebuffer(
                    finalTexture,
                    transform.targetWidth,
                    transform.targetHeight,
                    outputColorSpace
                )
                RawGpuRenderResult(bitmap, (System.nanoTime() - startedAt) / 1_000_000.0)
            } catch (throwable: Throwable) {
                // On any failure both temporary textures are deleted here; the input is left to
                // the finally block.
                if (intermediateTexture != 0) {
                    glDeleteTextures(1, intArrayOf(intermediateTexture), 0)
                }
                if (finalTexture != 0) glDeleteTextures(1, intArrayOf(finalTexture), 0)
                throw throwable
            }
            // Success path: the bitmap has been read, so both temporary textures can go.
            GpuDngDevelopHelper.deleteTexture(intermediateTexture)
            GpuDngDevelopHelper.deleteTexture(finalTexture)
            return result
        } finally {
            // Covers the identity path and any throw before an explicit release, including a
            // failed validateCrop.
            releaseInput()
        }
    }

    /**
     * Reads and clears one pending GL error and reports it in hex, so 1282 prints as 0x502.
     */
    fun checkGlError(operation: String) {
        val error = glGetError()
        check(error == GL_NO_ERROR) { "$operation failed: 0x${error.toString(16)}" }
    }

    /**
     * Called with oriented dimensions, before any allocation. On a 3000-wide frame, cropLeft 2000
     * with cropWidth 1500 fails because 3500 > 3000.
     */
    fun validateCrop(sourceWidth: Int, sourceHeight: Int, transform: RawGpuOutputTransform) {
        require(sourceWidth > 0 && sourceHeight > 0) { "Lanczos source must be non-empty" }
        require(transform.targetWidth > 0 && transform.targetHeight > 0) {
            "Lanczos target must be non-empty"
        }
        require(
            transform.cropLeft >= 0 &&
                transform.cropTop >= 0 &&
                transform.cropWidth > 0 &&
                transform.cropHeight > 0
        ) { "Lanczos crop must be positive and inside the source" }
        require(
            transform.cropLeft + transform.cropWidth <= sourceWidth &&
                transform.cropTop + transform.cropHeight <= sourceHeight
        ) { "Lanczos crop exceeds the source" }
    }

}
