/*
 * Runs one full GPU RAW development as a Callable. It uploads the CFA data, develops a base
 * RGBA16F image, optionally runs a two-pass chroma denoise, and reads the result back as a bitmap
 * in the requested color space. Each stage ends with glFinish and an error check, so its
 * wall-clock time is recorded and any failure is tied to a named stage. Texture handles live in
 * locals that are zeroed once freed or handed over, so cleanup deletes only live textures.
 * Exceptions other than DngProcessingException are wrapped in one, carrying a fallback reason, the
 * stage name and the GL identification strings.
 */
package gpu.raw

import android.opengl.GLES20.GL_FRAMEBUFFER
import android.opengl.GLES20.GL_NO_ERROR
import android.opengl.GLES20.GL_RENDERER
import android.opengl.GLES20.GL_TEXTURE_2D
import android.opengl.GLES20.GL_VENDOR
import android.opengl.GLES20.GL_VERSION
import android.opengl.GLES20.glBindFramebuffer
import android.opengl.GLES20.glBindTexture
import android.opengl.GLES20.glDeleteTextures
import android.opengl.GLES20.glFinish
import android.opengl.GLES20.glGetError
import android.opengl.GLES20.glGetString
import android.opengl.GLES20.glUniform2i
import app.codec.DngProcessingException
import app.codec.DngFallbackReason
import app.codec.NativeDngFrame
import app.imaging.ImageUtils
import gpu.raw.GpuRawContext.displayP3ColorSpace
import gpu.raw.GpuRawContext.elapsedMs
import gpu.raw.GpuRawContext.initialize
import gpu.raw.GpuRawContext.srgbColorSpace
import java.util.concurrent.Callable

/**
 * whiteBalance and settings feed the base pass; chromaStrength is used only when the pass plan is
 * EdgeAwareChroma9x9.
 */
internal class RawDevelopTask(
    private val input: NativeDngFrame,
    private val settings: GpuDngDevelopParameters,
    private val whiteBalance: FloatArray,
    private val chromaStrength: Float
) : Callable<GpuDngDevelopResult> {
    override fun call(): GpuDngDevelopResult {
        // Names the step in progress; it decides the fallback reason and whether GL cleanup runs
        // on failure.
        var stage = "initialize"
        // A value of 0 means no texture is held; each handle is reset to 0 after it is deleted or
        // reassigned.
        var rawTexture = 0
        var baseTexture = 0
        var chromaTemporaryTexture = 0
        var finalTexture = 0
        val result = try {
            // Creates the shared context on first use, or otherwise makes it current on this
            // thread.
            initialize()
            val renderer = checkNotNull(GpuRawContext.renderer) { "GPU RAW renderer is not initialized" }
            val sourceWidth = input.metadata.width
            val sourceHeight = input.metadata.height
            // Transposed orientations swap the axes, so a 4000x3000 frame yields a 3000x4000
            // output, and every pass writes at output size.
            val swapDimensions = ImageUtils.isTransposedOrientation(input.metadata.orientation)
            val outputWidth = if (swapDimensions) sourceHeight else sourceWidth
            val outputHeight = if (swapDimensions) sourceWidth else sourceHeight
            // linkedMapOf keeps insertion order, so the timings come out in stage order.
            val timings = linkedMapOf<String, Long>()
            val elapsedStart = System.nanoTime()

            stage = "cfa_upload"
            var start = System.nanoTime()
            rawTexture = RawGpuDeveloper.uploadRawTexture(input)
            // glFinish blocks until the GPU is done, so the timing covers the real upload and not
            // just command submission.
            glFinish()
            val uploadError = glGetError()
            check(uploadError == GL_NO_ERROR) {
                "rawCfaUploadMs failed: 0x${uploadError.toString(16)}"
            }
            timings["rawCfaUploadMs"] = elapsedMs(start)
            stage = "base_develop"
            baseTexture = GpuDngDevelopHelper.createRgba16fTexture(
                outputWidth,
                outputHeight,
                withFramebuffer = false
            )
            start = System.nanoTime()
            renderer.developBase(
                input,
                settings,
                whiteBalance,
                rawTexture,
                baseTexture
            )
            glFinish()
            val baseError = glGetError()
            check(baseError == GL_NO_ERROR) {
                "rawBaseDevelopMs failed: 0x${baseError.toString(16)}"
            }
            timings["rawBaseDevelopMs"] = elapsedMs(start)
            // The CFA texture is not needed after the base pass. Zeroing its handle keeps the
            // cleanup code from deleting it again.
            GpuDngDevelopHelper.deleteTexture(rawTexture)
            rawTexture = 0
            if (settings.passPlan == ChromaMethod.EdgeAwareChroma9x9) {
                stage = "chroma_horizontal"
                val horizontalTexture = GpuDngDevelopHelper.createRgba16fTexture(
                    outputWidth,
                    outputHeight,
                    withFramebuffer = false
                )
                // Recorded at once, so a failure in the following passes still frees it.
                chromaTemporaryTexture = horizontalTexture
                start = System.nanoTime()
                renderer.bindTarget(
                    renderer.horizontalBlurProgram,
                    horizontalTexture,
                    outputWidth,
                    outputHeight
                )
                RawGpuDeveloper.bindTexture(
                    renderer.horizontalBlurProgram,
                    "uBase",
                    baseTexture,
                    0
                )
                // Passes the output size as integers to the horizontal blur program.
                glUniform2i(
                    RawGpuDeveloper.getUniformLocation(
                        renderer.horizontalBlurProgram,
                        "uOutputSize"
                    ),
                    outputWidth,
                    outputHeight
                )
                renderer.drawQuad()
                // Checks for a GL error right after the draw, before glFinish, so a draw failure
                // is reported under "horizontal chroma".
                RawGpuDeveloper.checkGlError("horizontal chroma")
                glFinish()
                val horizontalError = glGetError()
                check(horizontalError == GL_NO_ERROR) {
                    "rawChromaHorizontalMs failed: 0x${horizontalError.toString(16)}"
                }
                timings["rawChromaHorizontalMs"] = elapsedMs(start)
                stage = "chroma_vertical"
                val verticalTexture = GpuDngDevelopHelper.createRgba16fTexture(
                    outputWidth,
                    outputHeight,
                    withFramebuffer = false
                )
                finalTexture = verticalTexture
                start = System.nanoTime()
                // The vertical pass reads both the base and the horizontal result and writes the
                // denoised image, scaled by chromaStrength.
                renderer.denoiseChroma(
                    baseTexture,
                    horizontalTexture,
                    verticalTexture,
                    outputWidth,
                    outputHeight,
                    chromaStrength
                )
                glFinish()
                val verticalError = glGetError()
                check(verticalError == GL_NO_ERROR) {
                    "rawChromaVerticalMs failed: 0x${verticalError.toString(16)}"
                }
                timings["rawChromaVerticalMs"] = elapsedMs(start)
                // After this hand-over, baseTexture holds the denoised image and finalTexture is
                // cleared. So on both paths baseTexture is the one image to read back.
                GpuDngDevelopHelper.deleteTexture(horizontalTexture)
                chromaTemporaryTexture = 0
                GpuDngDevelopHelper.deleteTexture(baseTexture)
                baseTexture = verticalTexture
                finalTexture = 0
            } else {
                // Zero entries keep the same timing keys on both paths.
                timings["rawChromaHorizontalMs"] = 0L
                timings["rawChromaVerticalMs"] = 0L
                stage = "base_develop"
            }

            stage = "rgba16f_readback"
            start = System.nanoTime()
            // The when is exhaustive over DevelopColorSpace, so an added value would fail to
            // compile until it is handled here.
            val colorSpace = when (settings.outputColorSpace) {
                DevelopColorSpace.SRGB -> srgbColorSpace
                DevelopColorSpace.DISPLAY_P3 -> displayP3ColorSpace
            }
            val bitmap = GpuDngDevelopHelper.readRgba16fFramebuffer(
                baseTexture,
                outputWidth,
                outputHeight,
                colorSpace
            )
            glFinish()
            val readbackError = glGetError()
            check(readbackError == GL_NO_ERROR) {
                "rawRgba16fReadbackMs failed: 0x${readbackError.toString(16)}"
            }
            timings["rawRgba16fReadbackMs"] = elapsedMs(start)
            timings["rawDevelopElapsedMs"] = elapsedMs(elapsedStart)
            // glGetString may return null, in which case "unknown" is reported.
            val vendor = glGetString(GL_VENDOR) ?: "unknown"
            val gpuRenderer = glGetString(GL_RENDERER) ?: "unknown"
            val version = glGetString(GL_VERSION) ?: "unknown"
            GpuDngDevelopResult(bitmap, timings, vendor, gpuRenderer, version)
        } catch (throwable: Throwable) {
            // GL resources only exist once the upload stage has begun.
            if (stage != "initialize") {
                // Each nonzero handle is one not yet freed, because every handle is zeroed once
                // deleted or handed over.
                if (rawTexture != 0) glDeleteTextures(1, intArrayOf(rawTexture), 0)
                if (baseTexture != 0) glDeleteTextures(1, intArrayOf(baseTexture), 0)
                if (chromaTemporaryTexture != 0) {
                    glDeleteTextures(1, intArrayOf(chromaTemporaryTexture), 0)
                }
                if (finalTexture != 0) glDeleteTextures(1, intArrayOf(finalTexture), 0)
                // Unbinds so later work on the shared context is not left bound to a deleted
                // framebuffer or texture.
                glBindFramebuffer(GL_FRAMEBUFFER, 0)
                glBindTexture(GL_TEXTURE_2D, 0)
            }
            // DngProcessingException passes through unchanged and other Exceptions are wrapped.
            // Errors such as OutOfMemoryError are rethrown unwrapped.
            when (throwable) {
                is DngProcessingException -> throw throwable
                is Exception -> {
                    // A failure during initialize means GPU RAW is unavailable; a failure at any
                    // later stage counts as a render failure.
                    val failure = when (stage) {
                        "initialize" -> DngFallbackReason.GPU_RAW_UNAVAILABLE
                        else -> DngFallbackReason.GPU_RAW_RENDER_FAILED
                    }
                    // GL strings are queried only once initialization has succeeded; otherwise
                    // there may be no context to ask.
                    val graphicsProperties = if (GpuRawContext.initialized.get()) {
                        "vendor=${glGetString(GL_VENDOR) ?: "unknown"}, " +
                            "renderer=${glGetString(GL_RENDERER) ?: "unknown"}, " +
                            "version=${glGetString(GL_VERSION) ?: "unknown"}"
                    } else {
                        "vendor=unavailable, renderer=unavailable, version=unavailable"
                    }
                    // The message is the cause's message, or its class name when it has none,
                    // followed by the GL strings.
                    throw DngProcessingException(
                        failure,
                        stage,
                        "${throwable.message ?: throwable.javaClass.simpleName}, " +
                            graphicsProperties,
                        throwable
                    )
                }
                else -> throw throwable
            }
        }
        // On success rawTexture, chromaTemporaryTexture and finalTexture are already 0, so only
        // the read-back baseTexture is still live.
        GpuDngDevelopHelper.deleteTexture(rawTexture)
        GpuDngDevelopHelper.deleteTexture(chromaTemporaryTexture)
        GpuDngDevelopHelper.deleteTexture(finalTexture)
        GpuDngDevelopHelper.deleteTexture(baseTexture)
        // Leaves no framebuffer or texture bound on the shared context for the next task.
        glBindFramebuffer(GL_FRAMEBUFFER, 0)
        glBindTexture(GL_TEXTURE_2D, 0)
        return result
    }
}
