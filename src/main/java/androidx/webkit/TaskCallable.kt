/*
 * Runs one of two jobs through Callable.call, chosen by kind. Kind 5 treats the payload as
 * NormalFilterParams and renders its source bitmap through the listed GPU stages, returning a new
 * ARGB_8888 bitmap. Any other kind treats the payload as AccountAuthService and returns its API
 * client's login captcha response. The render uploads the source, gathers LUT and overlay
 * textures, and allocates three RGBA16F work textures plus one RGBA8 output. It then threads
 * currentTex through the stages, ends with a sharpen pass and a glReadPixels readback, and
 * releases what it created in finally blocks, whether or not a step throws.
 */
package androidx.webkit

import ai.ellalin.network.camera.CameraApiEndpoints
import ai.ellalin.network.camera.CameraApiException
import ai.ellalin.network.camera.CameraAuthResponses

import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.opengl.GLES20

import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Callable

import app.relight.debug.AccountAuthService

import gpu.raw.BitmapTextureCache
import gpu.raw.BypassFilter
import gpu.raw.ColorStage
import gpu.raw.ContrastCurveStage
import gpu.raw.GaussianBlur
import gpu.raw.GpuDngDevelopHelper
import gpu.raw.GrainStage
import gpu.raw.NormalFilter
import gpu.raw.NormalFilterParams
import gpu.raw.NullFilter
import gpu.raw.PassThroughEffect
import gpu.raw.ResolutionCurves
import gpu.raw.ScreenBlend
import gpu.raw.SourceEffect
import gpu.raw.SourceOverWithBlur
import gpu.raw.ToneCurveStage

import kotlin.NoWhenBranchMatchedException
import kotlin.jvm.internal.Ref

// Dispatches on [kind]: the normal-filter GPU render of a bitmap (5) or the login captcha
// request (any other kind).
class TaskCallable(@JvmField val payload: Any?, @JvmField val kind: Int) : Callable<Any?> {

    /**
     * Any kind other than 5 falls through to the login captcha request.
     */
    @Throws(CameraApiException::class)
    override fun call(): Any? {
        when (kind) {
            5 -> {
                // A null or mismatched payload makes this cast throw before any GL object exists,
                // so there is nothing to release on that path.
                val params = payload as NormalFilterParams
                val screenTexKey = params.screenTextureKey
                val softLightTexKey = params.softLightTextureKey
                val lowRes = params.source
                // The renderer is initialised before it is read; if it is still null, the throw
                // below happens before the try block, again with nothing allocated.
                BitmapTextureCache.initRenderer()
                val renderer = BitmapTextureCache.renderer
                    ?: throw IllegalStateException("NormalFilterPipelineRenderer not initialized")
                val hsCubeSizeValue = params.hsCubeSize
                val hsCubeTexKey = params.hsCubeTextureKey
                val lutTexKey = params.lutTextureKey
                val lowW = lowRes.width
                val lowH = lowRes.height
                // Collects every texture this call must delete; the outer finally walks it, so a
                // handle belongs here only if nothing else keeps it.
                val ownedTextures = ArrayList<Int>()
                // Handle 0 is what the locals below hold until something is created, so skipping
                // it lets cleanup run safely at any point of failure.
                fun deleteTex(handle: Int) {
                    if (handle != 0) GLES20.glDeleteTextures(1, intArrayOf(handle), 0)
                }

                // All start at 0 so that a throw part way through leaves unallocated slots as 0,
                // which deleteTex ignores.
                var ping = 0
                var pong = 0
                var side = 0
                var sourceTex = 0
                var finalTex = 0
                // The outer finally deletes the framebuffer only when fbo[0] is nonzero, which
                // covers a throw before glGenFramebuffers is reached.
                val fbo = IntArray(1) // zeroed = no FBO

                try {
                    // The uploaded source is owned by this call, so it goes on the list at once
                    // and is freed even if a later lookup throws.
                    sourceTex = GpuDngDevelopHelper.createTextureFromBitmap(lowRes, true)
                    BitmapTextureCache.addIfNonZero(ownedTextures, sourceTex)

                    // Textures looked up by key stay cached; only those built without a key are owned here.
                    val lutResources =
                        BitmapTextureCache.getLutTexture(lutTexKey, params.lutCubeFloats, params.lutSize)
                    if (lutTexKey == null) BitmapTextureCache.addIfNonZero(ownedTextures, lutResources)
                    val overlayResources = BitmapTextureCache.getOverlayTexture(
                        softLightTexKey, null,
                        params.softLightTextureWidth, params.softLightTextureHeight,
                        params.softLightBitmapFallback,
                    )
                    if (softLightTexKey == null) {
                        BitmapTextureCache.addIfNonZero(ownedTextures, overlayResources)
                    }
                    val screenOverlayResources = BitmapTextureCache.getOverlayTexture(
                        screenTexKey, null,
                        params.screenTextureWidth, params.screenTextureHeight,
                        params.screenBitmapFallback,
                    )
                    if (screenTexKey == null) {
                        BitmapTextureCache.addIfNonZero(ownedTextures, screenOverlayResources)
                    }
                    var hsCubeTexture = 0
                    val hsCubeFloatsValue = params.hsCubeFloats
                    // Without HS cube floats, hsCubeTexture stays 0, and any BypassFilter stage
                    // then throws instead of sampling a missing cube.
                    if (hsCubeFloatsValue != null) {
                        hsCubeTexture = BitmapTextureCache.getLutTexture(
                            hsCubeTexKey,
                            hsCubeFloatsValue,
                            hsCubeSizeValue,
                        )
                        if (hsCubeTexKey == null) BitmapTextureCache.addIfNonZero(ownedTextures, hsCubeTexture)
                    }

                    // Three float work textures at source size are the only targets stages write
                    // into; each stage reads one and writes another.
                    ping = GpuDngDevelopHelper.createRgba16fTexture(lowW, lowH, true)
                    BitmapTextureCache.addIfNonZero(ownedTextures, ping)
                    pong = GpuDngDevelopHelper.createRgba16fTexture(lowW, lowH, true)
                    BitmapTextureCache.addIfNonZero(ownedTextures, pong)
                    side = GpuDngDevelopHelper.createRgba16fTexture(lowW, lowH, true)
                    BitmapTextureCache.addIfNonZero(ownedTextures, side)
                    // The output is RGBA8 because the readback below uses GL_RGBA with
                    // GL_UNSIGNED_BYTE, four bytes per pixel.
                    finalTex = GpuDngDevelopHelper.createRgba8Texture(lowW, lowH)
                    BitmapTextureCache.addIfNonZero(ownedTextures, finalTex)

                    // This pool is handed to acquireFreeTexture with the current texture and any
                    // extra handles to avoid, so a stage never writes into a texture it is still
                    // reading.
                    val texHandles = intArrayOf(ping, pong, side)
                    // Texture holding the result of the stages run so far.
                    val currentTex = Ref.IntRef()
                    // Starting at the source means an empty stage list sends the sharpen pass
                    // straight to the uploaded bitmap.
                    currentTex.element = sourceTex
                    val texIndex = Ref.IntRef()

                    // Stages run in list order; each reads currentTex.element and then points it
                    // at what it wrote, so the next stage sees the result.
                    for (stage in params.stages) {
                        val stageWriteTex: Int
                        when (stage) {
                            is GrainStage -> {
                                stageWriteTex = BitmapTextureCache.acquireFreeTexture(texHandles, texIndex, currentTex)
                                renderer.applyVignette(currentTex.element, stageWriteTex, lowW, lowH, stage.strength)
                                currentTex.element = stageWriteTex
                            }
                            is BypassFilter -> {
                                // Both a cube texture and a size above 1 are needed; for example,
                                // hsCubeSize 1 throws here, and the outer finally still frees the
                                // owned textures.
                                if (hsCubeTexture != 0 && hsCubeSizeValue > 1) {
                                    stageWriteTex = BitmapTextureCache.acquireFreeTexture(texHandles, texIndex, currentTex)
                                    renderer.applyLut(
                                        currentTex.element,
                                        hsCubeTexture,
                                        stageWriteTex,
                                        lowW,
                                        lowH,
                                        hsCubeSizeValue,
                                    )
                                    currentTex.element = stageWriteTex
                                } else {
                                    throw IllegalArgumentException("HighlightShadow stage requires a parameter-level HS cube")
                                }
                            }
                            is GaussianBlur -> {
                                // The intermediate is passed as an exclusion when picking the
                                // result, so the second pass never reads and writes the same
                                // texture.
                                val gaussIntermHandles = IntArray(1)
                                val gaussIntermTex = BitmapTextureCache.acquireFreeTexture(texHandles, texIndex, currentTex)
                                gaussIntermHandles[0] = gaussIntermTex
                                val gaussResultTex = BitmapTextureCache.acquireFreeTexture(texHandles, texIndex, currentTex, *gaussIntermHandles)

                                // The sigma is scaled for the frame size by ResolutionCurves, and
                                // the same radius is used for both passes.
                                val adjustedR = ResolutionCurves.adjustStrength(stage.sigma, lowW, lowH)
                                // The two calls swap the 1f and 0f arguments, so the blur runs as
                                // two passes through the intermediate, ending in gaussResultTex.
                                renderer.applyGaussianBlur(currentTex.element, 1f, gaussIntermTex, 0f, lowW, adjustedR, lowH)
                                renderer.applyGaussianBlur(gaussIntermTex, 0f, gaussResultTex, 1f, lowW, adjustedR, lowH)

                                currentTex.element = gaussResultTex
                            }
                            is NullFilter -> {
                                stageWriteTex = BitmapTextureCache.acquireFreeTexture(texHandles, texIndex, currentTex)
                                // NullFilter blends the soft-light overlay texture; unlike
                                // SourceEffect, it does not check that texture for 0 first.
                                renderer.applyOverlay(currentTex.element, overlayResources, stageWriteTex, lowW, lowH)
                                currentTex.element = stageWriteTex
                            }
                            is SourceEffect -> {
                                if (overlayResources == 0) {
                                    throw IllegalArgumentException("SnowAdaptiveGrain stage requires a Grain overlay")
                                }
                                // grainTex must survive until applySkinMask reads it, which is why
                                // it is excluded again when choosing that stage's output.
                                val grainTex = BitmapTextureCache.acquireFreeTexture(texHandles, texIndex, currentTex)
                                renderer.applyOverlay(currentTex.element, overlayResources, grainTex, lowW, lowH)

                                // Temporary mask and count textures, released after this stage.
                                var rawSkinMaskTex = 0
                                var skinMaskTex = 0
                                var countTex = 0
                                var countMaxTex = 0
                                try {
                                    rawSkinMaskTex = GpuDngDevelopHelper.createR8Texture(lowW, lowH)
                                    skinMaskTex = GpuDngDevelopHelper.createR8Texture(lowW, lowH)
                                    // Rounded-up quarter sizes: a 1000x750 frame gives a 250x188
                                    // count texture and a 63x47 second level.
                                    val countWidth = (lowW + 3) / 4
                                    val countHeight = (lowH + 3) / 4
                                    val countMaxWidth = (countWidth + 3) / 4
                                    val countMaxHeight = (countHeight + 3) / 4
                                    countTex = GpuDngDevelopHelper.createNearestUintTexture(countWidth, countHeight)
                                    countMaxTex = GpuDngDevelopHelper.createNearestUintTexture(countMaxWidth, countMaxHeight)

                                    // currentTex still names the stage input, not grainTex, so the
                                    // skin mask is computed from the ungrained image.
                                    val readTex = currentTex.element
                                    renderer.initPrograms()
                                    val skinProgram = renderer.skinMaskProgram
                                    renderer.beginPass(skinProgram, rawSkinMaskTex, lowW, lowH, true)
                                    NormalFilter.bindTextureUniform(renderer.skinMaskProgram, "uSource", readTex, 0)
                                    renderer.drawQuad(renderer.skinMaskProgram)

                                    renderer.initPrograms()
                                    val countProgram = renderer.skinCountProgram
                                    renderer.beginPass(countProgram, countTex, countWidth, countHeight, false)
                                    NormalFilter.bindTextureUniform(renderer.skinCountProgram, "uSource", rawSkinMaskTex, 0)
                                    // The count pass renders at the quarter size but is told the
                                    // full mask size.
                                    GLES20.glUniform2i(GLES20.glGetUniformLocation(renderer.skinCountProgram, "uSourceSize"), lowW, lowH)
                                    renderer.drawQuad(renderer.skinCountProgram)

                                    // Reduce the count texture by 4x per pass until it is 1x1.
                                    var srcW = countWidth
                                    var srcH = countHeight
                                    var srcTex = countTex
                                    // countMaxTex is sized for the first reduction, the largest
                                    // output it ever receives; later passes into countTex use
                                    // smaller viewports than its allocation.
                                    var dstTex = countMaxTex
                                    while (srcW > 1 || srcH > 1) {
                                        val dstW = (srcW + 3) / 4
                                        val dstH = (srcH + 3) / 4
                                        renderer.initPrograms()
                                        val countUintProgram = renderer.skinCountUintProgram
                                        renderer.beginPass(countUintProgram, dstTex, dstW, dstH, false)
                                        NormalFilter.bindTextureUniform(renderer.skinCountUintProgram, "uSource", srcTex, 0)
                                        GLES20.glUniform2i(GLES20.glGetUniformLocation(renderer.skinCountUintProgram, "uSourceSize"), srcW, srcH)
                                        renderer.drawQuad(renderer.skinCountUintProgram)
                                        srcW = dstW
                                        srcH = dstH
                                        // The swap leaves srcTex naming the texture just written,
                                        // so after the loop it holds the 1x1 result passed to
                                        // applySkinMask.
                                        val nextSrc = dstTex
                                        dstTex = srcTex
                                        srcTex = nextSrc
                                    }

                                    // The four dilations alternate between the two mask textures
                                    // with flags false, true, true, false, leaving the result in
                                    // rawSkinMaskTex.
                                    renderer.applyDilation(rawSkinMaskTex, skinMaskTex, lowW, lowH, false)
                                    renderer.applyDilation(skinMaskTex, rawSkinMaskTex, lowW, lowH, true)
                                    renderer.applyDilation(rawSkinMaskTex, skinMaskTex, lowW, lowH, true)
                                    renderer.applyDilation(skinMaskTex, rawSkinMaskTex, lowW, lowH, false)
                                    // This blur uses a fixed radius of 12, not a
                                    // resolution-adjusted one, and its second pass also ends in
                                    // rawSkinMaskTex, the mask applySkinMask reads.
                                    renderer.applyGaussianBlur(rawSkinMaskTex, 1f, skinMaskTex, 0f, lowW, 12f, lowH)
                                    renderer.applyGaussianBlur(skinMaskTex, 0f, rawSkinMaskTex, 1f, lowW, 12f, lowH)

                                    // grainTex is excluded because applySkinMask reads it
                                    // alongside currentTex while writing this output.
                                    stageWriteTex = BitmapTextureCache.acquireFreeTexture(texHandles, texIndex, currentTex, grainTex)
                                    renderer.applySkinMask(
                                        currentTex.element,
                                        grainTex,
                                        rawSkinMaskTex,
                                        srcTex,
                                        stageWriteTex,
                                        lowW,
                                        lowH,
                                        lowW * lowH,
                                    )
                                    currentTex.element = stageWriteTex
                                } finally {
                                    // These four textures are never added to ownedTextures, so
                                    // only this inner finally frees them; any still 0 after an
                                    // early throw are skipped.
                                    deleteTex(rawSkinMaskTex)
                                    deleteTex(skinMaskTex)
                                    deleteTex(countTex)
                                    deleteTex(countMaxTex)
                                }
                            }
                            is ScreenBlend -> {
                                stageWriteTex = BitmapTextureCache.acquireFreeTexture(texHandles, texIndex, currentTex)
                                // ScreenBlend uses the screen overlay texture, not the soft-light
                                // one, and does not check it for 0.
                                renderer.applySoftOverlay(currentTex.element, screenOverlayResources, stageWriteTex, lowW, lowH)
                                currentTex.element = stageWriteTex
                            }
                            is SourceOverWithBlur -> {
                                val maskExclude = IntArray(1)
                                // The mask result is excluded when picking the blend output. The
                                // intermediate is no longer read by then, so it may be reused.
                                val maskIntermTex = BitmapTextureCache.acquireFreeTexture(texHandles, texIndex, currentTex)
                                maskExclude[0] = maskIntermTex
                                val maskResultTex = BitmapTextureCache.acquireFreeTexture(texHandles, texIndex, currentTex, *maskExclude)
                                val blendResultTex = BitmapTextureCache.acquireFreeTexture(texHandles, texIndex, currentTex, maskResultTex)

                                // A fixed sigma of 7.875 is scaled for the frame size before both
                                // blur passes.
                                val adjustedR = ResolutionCurves.adjustStrength(7.875f, lowW, lowH)
                                renderer.applyGaussianBlur(currentTex.element, 1f, maskIntermTex, 0f, lowW, adjustedR, lowH)
                                renderer.applyGaussianBlur(maskIntermTex, 0f, maskResultTex, 1f, lowW, adjustedR, lowH)
                                // The blend reads both the unblurred input and the blurred mask,
                                // so neither may be the blend's output.
                                renderer.applyOverlayAlpha(currentTex.element, maskResultTex, blendResultTex, lowW, lowH)
                                currentTex.element = blendResultTex
                            }
                            is PassThroughEffect -> {
                                stageWriteTex = BitmapTextureCache.acquireFreeTexture(texHandles, texIndex, currentTex)
                                // PassThroughEffect applies the main colour LUT at params.lutSize.
                                renderer.applyLut(currentTex.element, lutResources, stageWriteTex, lowW, lowH, params.lutSize)
                                currentTex.element = stageWriteTex
                            }
                            is ColorStage -> {
                                stageWriteTex = BitmapTextureCache.acquireFreeTexture(texHandles, texIndex, currentTex)
                                // ColorStage, ToneCurveStage and ContrastCurveStage each combine
                                // the soft-light overlay with the main LUT; they differ in
                                // coefficient set (coeffsB, coeffsC, coeffsE) and, for the last
                                // two, in the program passed in.
                                renderer.applyVignetteLut(
                                    currentTex.element,
                                    overlayResources,
                                    lutResources,
                                    stageWriteTex,
                                    lowW,
                                    lowH,
                                    ResolutionCurves.coeffsB,
                                    params.lutSize,
                                )
                                currentTex.element = stageWriteTex
                            }
                            is ToneCurveStage -> {
                                stageWriteTex = BitmapTextureCache.acquireFreeTexture(texHandles, texIndex, currentTex)
                                renderer.applyVignetteLutOnProgram(
                                    renderer.histogramProgram,
                                    currentTex.element,
                                    overlayResources,
                                    lutResources,
                                    stageWriteTex,
                                    lowW,
                                    lowH,
                                    ResolutionCurves.coeffsC,
                                    params.lutSize,
                                )
                                currentTex.element = stageWriteTex
                            }
                            is ContrastCurveStage -> {
                                stageWriteTex = BitmapTextureCache.acquireFreeTexture(texHandles, texIndex, currentTex)
                                renderer.applyVignetteLutOnProgram(
                                    renderer.edgeProgram,
                                    currentTex.element,
                                    overlayResources,
                                    lutResources,
                                    stageWriteTex,
                                    lowW,
                                    lowH,
                                    ResolutionCurves.coeffsE,
                                    params.lutSize,
                                )
                                currentTex.element = stageWriteTex
                            }
                            else -> throw NoWhenBranchMatchedException()
                        }
                    }

                    // Final pass into the RGBA8 readback texture.
                    val framebufferTex = currentTex.element
                    // The sharpen pass is the only write into finalTex, which converts the float
                    // working result into the 8-bit readback format.
                    renderer.beginPass(renderer.sharpenProgram, finalTex, lowW, lowH, true)
                    NormalFilter.bindTextureUniform(renderer.sharpenProgram, "uSource", framebufferTex, 0)
                    renderer.drawQuad(renderer.sharpenProgram)

                    // True tags the result bitmap as Display P3; the pixel bytes are copied
                    // unchanged either way.
                    val readbackAsDisplayP3 = params.assignDisplayP3Profile

                    // GLES readback of the final frame.
                    GLES20.glGenFramebuffers(1, fbo, 0)
                    // finalTex becomes colour attachment 0, the buffer that glReadPixels reads
                    // from.
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0])
                    GLES20.glFramebufferTexture2D(
                        GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                        GLES20.GL_TEXTURE_2D, finalTex, 0,
                    )
                    // Sized at four bytes per pixel; for 1000x750 that is 3000000 bytes, allocated
                    // direct for the GL call.
                    val pixelBuffer = ByteBuffer.allocateDirect(lowW * lowH * 4).order(ByteOrder.nativeOrder())
                    GLES20.glReadPixels(0, 0, lowW, lowH, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer)
                    (pixelBuffer as Buffer).position(0)
                    // Unbinding here keeps later GL work on the default framebuffer.
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)

                    val resultBitmap: Bitmap = if (readbackAsDisplayP3) {
                        val cs = ColorSpace.get(ColorSpace.Named.DISPLAY_P3)
                        Bitmap.createBitmap(lowW, lowH, Bitmap.Config.ARGB_8888, false, cs)
                    } else {
                        Bitmap.createBitmap(lowW, lowH, Bitmap.Config.ARGB_8888)
                    }
                    // copyPixelsFromBuffer reads from the buffer's current position, reset to 0
                    // above, and needs exactly width times height times 4 bytes, which ARGB_8888
                    // stores as RGBA bytes.
                    resultBitmap.copyPixelsFromBuffer(pixelBuffer)
                    // The bitmap already holds its own copy of the pixels, so the finally block
                    // may delete finalTex after this return.
                    return resultBitmap
                } finally {
                    // Unbind, then release the framebuffer and owned textures.
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
                    // Deleted only when glGenFramebuffers ran, since fbo[0] is still 0 otherwise.
                    if (fbo[0] != 0) GLES20.glDeleteFramebuffers(1, fbo, 0)
                    // Only textures built without a cache key are listed here; keyed ones remain
                    // cached for later calls.
                    for (resTex in ownedTextures) {
                        deleteTex(resTex)
                    }
                }
            }
            else -> {
                // A null or mismatched payload makes this cast throw; otherwise the response for
                // the "login" captcha endpoint, typed as CameraAuthResponses.Captcha, is returned
                // as-is.
                val captchaSvc = payload as AccountAuthService
                val captchaClient = captchaSvc.apiClient
                return captchaClient.executeEnvelope(
                    CameraApiEndpoints.captcha("login"),
                    CameraAuthResponses.Captcha::class.java,
                )
            }
        }
    }
}
