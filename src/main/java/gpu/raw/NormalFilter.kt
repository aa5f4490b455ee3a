/*
 * Runs full-screen image passes on OpenGL ES 3.0. Each apply method renders one input texture,
 * with optional overlay, LUT or mask textures, into a target texture through one shared
 * framebuffer. Every pass keeps the same order: beginPass attaches the target, sets the viewport,
 * clears and makes the program current; then textures and uniforms are bound; then drawQuad draws
 * and restores the default framebuffer. Program handles live in mutable fields where 0 means none.
 * initPrograms links the five skin programs on demand, and release deletes every nonzero handle
 * and the framebuffer.
 */
package gpu.raw

import android.opengl.GLES20
import android.opengl.GLES30
import app.platform.ComposeNodeHelper
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import kotlin.math.min

class NormalFilter {

    /**
     * Each program field holds a GL program handle, with 0 meaning none; release deletes any
     * nonzero handle and resets it to 0. Of these fields, only the five skin programs are linked
     * in this class, by initPrograms.
     */
    var vignetteProgram: Int = 0

    var blurProgram: Int = 0

    var overlayProgram: Int = 0

    var softOverlayProgram: Int = 0

    var overlayAlphaProgram: Int = 0

    var lutProgram: Int = 0

    var vignetteLutProgram: Int = 0

    var histogramProgram: Int = 0

    var edgeProgram: Int = 0

    var sharpenProgram: Int = 0

    var colorProgram: Int = 0

    var resampleProgram: Int = 0

    var skinMaskProgram: Int = 0

    var dilationProgram: Int = 0

    var skinCountProgram: Int = 0

    var skinCountUintProgram: Int = 0

    var skinFinalProgram: Int = 0

    /**
     * Every pass binds this one framebuffer object; beginPass reattaches the target texture each
     * time, so one object serves all targets. release deletes it when it is nonzero.
     */
    var framebuffer: Int = 0

    /**
     * Four clip-space corners in triangle-strip order: top-left, bottom-left, top-right,
     * bottom-right. drawQuad's 4-vertex strip turns them into two triangles that cover the whole
     * viewport.
     */
    val positionBuffer: FloatBuffer = ComposeNodeHelper.asNativeFloatBuffer(ByteBuffer.allocateDirect(8 * 4))
        .put(floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f))

    /**
     * Texture coordinates paired one to one with the corners above, with (0,0) at the top-left
     * corner.
     */
    val texCoordBuffer: FloatBuffer = ComposeNodeHelper.asNativeFloatBuffer(ByteBuffer.allocateDirect(8 * 4))
        .put(floatArrayOf(0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f))

    /**
     * put leaves each buffer's position at 8. Resetting it to 0 makes glVertexAttribPointer read
     * from the first coordinate instead of from the end.
     */
    init {
        positionBuffer.position(0)
        texCoordBuffer.position(0)
    }

    /**
     * Must run before any uniform or texture setup of a pass, because glUniform calls act on the
     * program that the glUseProgram at its end makes current.
     */
    fun beginPass(program: Int, targetTexture: Int, width: Int, height: Int, clear: Boolean) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer)
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER,
            GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D,
            targetTexture,
            0,
        )

        // An incomplete framebuffer aborts the pass with the status code in hex, before the
        // viewport or program is touched.
        val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            throw IllegalArgumentException("FBO incomplete: 0x${status.toString(16)}")
        }

        GLES20.glViewport(0, 0, width, height)
        // Every apply method passes true, so each target starts as opaque black before drawing.
        if (clear) {
            GLES20.glClearColor(0f, 0f, 0f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        }
        GLES20.glUseProgram(program)
    }

    /**
     * Looks up the attribute locations by name on each call and feeds the client-side buffers
     * directly, so no vertex buffer object is needed.
     */
    fun drawQuad(program: Int) {
        val aPosition = GLES20.glGetAttribLocation(program, "aPosition")
        GLES20.glEnableVertexAttribArray(aPosition)
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 0, positionBuffer)

        val aTex = GLES20.glGetAttribLocation(program, "aTexCoord")
        GLES20.glEnableVertexAttribArray(aTex)
        GLES20.glVertexAttribPointer(aTex, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer)

        // Four strip vertices give triangles (0,1,2) and (1,2,3), which together cover the full
        // viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // Leaves the default framebuffer bound after each pass, so the target is no longer the
        // render destination when the method returns.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }

    // Lazily links the skin programs; on failure, every program linked so far is deleted.
    fun initPrograms() {
        // skinFinalProgram is assigned last, and only after all five links succeed. A nonzero
        // value therefore means the whole set is ready, and later calls return at once.
        if (skinFinalProgram != 0) {
            return
        }

        var createdSkinMaskProgram = 0
        var createdDilationProgram = 0
        var createdSkinCountProgram = 0
        var createdSkinCountUintProgram = 0
        var createdSkinFinalProgram = 0

        try {
            // Per-pixel skin test. RGB is scaled to 0–255 and converted to luma with
            // 0.299/0.587/0.114 weights, plus two chroma offsets centred on 128. step gives 1 only
            // when y ≥ 45, 133 ≤ cr ≤ 173 and 77 ≤ cb ≤ 127, otherwise 0, stored in red. Example:
            // RGB (200,150,120) gives y ≈ 161.5, cr ≈ 155.4 and cb ≈ 104.6, so the mask is 1.
            createdSkinMaskProgram = linkProgram(
                """
                #version 300 es
                precision highp float;
                uniform sampler2D uSource;
                in vec2 vTexCoord;
                out vec4 fragColor;

                void main() {
                    vec3 rgb = clamp(texture(uSource, vTexCoord).rgb, 0.0, 1.0) * 255.0;
                    float y = dot(rgb, vec3(0.299, 0.587, 0.114));
                    float cr = (rgb.r - y) * 0.713 + 128.0;
                    float cb = (rgb.b - y) * 0.564 + 128.0;
                    float mask = step(45.0, y)
                        * step(133.0, cr) * step(cr, 173.0)
                        * step(77.0, cb) * step(cb, 127.0);
                    fragColor = vec4(mask, 0.0, 0.0, 1.0);
                }
                """.trimIndent() + "\n",
            )

            // Takes the red channel over the 3×3 neighbourhood, with offsets scaled by uTexel so
            // each step is one pixel. uDilation 1 takes the max, starting from 0, which grows the
            // mask; any other value takes the min, starting from 1, which shrinks it.
            createdDilationProgram = linkProgram(
                """
                #version 300 es
                precision highp float;
                uniform sampler2D uSource;
                uniform vec2 uTexel;
                uniform int uDilation;
                in vec2 vTexCoord;
                out vec4 fragColor;

                void main() {
                    float value = uDilation == 1 ? 0.0 : 1.0;
                    for (int y = -1; y <= 1; y++) {
                        for (int x = -1; x <= 1; x++) {
                            float sampleValue = texture(
                                uSource,
                                vTexCoord + vec2(float(x), float(y)) * uTexel
                            ).r;
                            value = uDilation == 1
                                ? max(value, sampleValue)
                                : min(value, sampleValue);
                        }
                    }
                    fragColor = vec4(value, 0.0, 0.0, 1.0);
                }
                """.trimIndent() + "\n",
            )

            // Integer reduction. Each output pixel at gl_FragCoord (i+0.5, j+0.5) sums the rounded
            // red values of the 4×4 source block starting at (4i, 4j) into an unsigned output,
            // skipping pixels past uSourceSize. A 1000×800 mask therefore needs a 250×200 target
            // to cover every pixel.
            createdSkinCountProgram = linkProgram(
                """
                #version 300 es
                precision highp float;
                uniform sampler2D uSource;
                uniform highp ivec2 uSourceSize;
                layout(location = 0) out highp uint fragCount;

                void main() {
                    ivec2 origin = ivec2(gl_FragCoord.xy) * 4;
                    highp uint skinCount = 0u;
                    for (int y = 0; y < 4; y++) {
                        for (int x = 0; x < 4; x++) {
                            ivec2 pixel = origin + ivec2(x, y);
                            if (pixel.x < uSourceSize.x && pixel.y < uSourceSize.y) {
                                skinCount += uint(round(texelFetch(uSource, pixel, 0).r));
                            }
                        }
                    }
                    fragCount = skinCount;
                }
                """.trimIndent() + "\n",
            )

            // Same 4×4 reduction, but it reads an unsigned-integer texture, so earlier counts can
            // be summed again. Starting from a 250×200 result, targets of 63×50, 16×13, 4×4 and
            // 1×1 carry the total down to a single texel.
            createdSkinCountUintProgram = linkProgram(
                """
                #version 300 es
                precision highp float;
                uniform highp usampler2D uSource;
                uniform highp ivec2 uSourceSize;
                layout(location = 0) out highp uint fragCount;

                void main() {
                    ivec2 origin = ivec2(gl_FragCoord.xy) * 4;
                    highp uint skinCount = 0u;
                    for (int y = 0; y < 4; y++) {
                        for (int x = 0; x < 4; x++) {
                            ivec2 pixel = origin + ivec2(x, y);
                            if (pixel.x < uSourceSize.x && pixel.y < uSourceSize.y) {
                                skinCount += texelFetch(uSource, pixel, 0).r;
                            }
                        }
                    }
                    fragCount = skinCount;
                }
                """.trimIndent() + "\n",
            )

            // Skin counts as absent when the count at coverage texel (0,0) is below
            // ceil(uPixelCount / 200); for example, 2,073,600 pixels need 10,368. Otherwise,
            // wherever the softened mask is above 0, the soft-light colour is mixed toward the
            // clamped source by 0.6 × mask, so mask 1 gives 40% soft-light and 60% source. Alpha
            // is always taken from the source.
            createdSkinFinalProgram = linkProgram(
                """
                #version 300 es
                precision highp float;
                uniform sampler2D uSource;
                uniform sampler2D uLegacySoftLight;
                uniform sampler2D uMask;
                uniform highp usampler2D uCoverageMask;
                uniform highp uint uPixelCount;
                in vec2 vTexCoord;
                out vec4 fragColor;

                void main() {
                    vec4 src = texture(uSource, vTexCoord);
                    vec3 base = clamp(src.rgb, 0.0, 1.0);
                    vec3 legacySoftLight = texture(uLegacySoftLight, vTexCoord).rgb;
                    float softenedMask = clamp(texture(uMask, vTexCoord).r, 0.0, 1.0);
                    highp uint skinCount = texelFetch(uCoverageMask, ivec2(0), 0).r;
                    bool noSkin = skinCount < ((uPixelCount + 199u) / 200u);
                    vec3 outputColor = legacySoftLight;
                    if (!noSkin && softenedMask > 0.0) {
                        outputColor = mix(legacySoftLight, base, 0.6 * softenedMask);
                    }

                    fragColor = vec4(outputColor, src.a);
                }
                """.trimIndent() + "\n",
            )
        } catch (throwable: Throwable) {
            // createdSkinFinalProgram needs no cleanup here. Its assignment is the last statement
            // in the try, and linkProgram deletes its own program when it throws, so it is still 0
            // whenever this block runs.
            if (createdSkinMaskProgram != 0) {
                GLES20.glDeleteProgram(createdSkinMaskProgram)
            }
            if (createdDilationProgram != 0) {
                GLES20.glDeleteProgram(createdDilationProgram)
            }
            if (createdSkinCountProgram != 0) {
                GLES20.glDeleteProgram(createdSkinCountProgram)
            }
            if (createdSkinCountUintProgram != 0) {
                GLES20.glDeleteProgram(createdSkinCountUintProgram)
            }
            throw throwable
        }

        // The fields are written only after every link has succeeded, so the early-return check
        // never sees a partial set.
        skinMaskProgram = createdSkinMaskProgram
        dilationProgram = createdDilationProgram
        skinCountProgram = createdSkinCountProgram
        skinCountUintProgram = createdSkinCountUintProgram
        skinFinalProgram = createdSkinFinalProgram
    }

    /**
     * Deletes each nonzero program and then zeroes every field. A second call therefore deletes
     * nothing, and a later initPrograms links the skin programs again.
     */
    fun release() {
        listOf(
            vignetteProgram,
            blurProgram,
            overlayProgram,
            softOverlayProgram,
            overlayAlphaProgram,
            lutProgram,
            vignetteLutProgram,
            histogramProgram,
            edgeProgram,
            sharpenProgram,
            colorProgram,
            resampleProgram,
            skinMaskProgram,
            dilationProgram,
            skinCountProgram,
            skinCountUintProgram,
            skinFinalProgram,
        ).forEach { program ->
            if (program != 0) {
                GLES20.glDeleteProgram(program)
            }
        }

        vignetteProgram = 0
        blurProgram = 0
        overlayProgram = 0
        softOverlayProgram = 0
        overlayAlphaProgram = 0
        lutProgram = 0
        vignetteLutProgram = 0
        histogramProgram = 0
        edgeProgram = 0
        sharpenProgram = 0
        colorProgram = 0
        resampleProgram = 0
        skinMaskProgram = 0
        dilationProgram = 0
        skinCountProgram = 0
        skinCountUintProgram = 0
        skinFinalProgram = 0

        // The framebuffer is deleted only when nonzero and then zeroed, so repeated release calls
        // never delete the same handle twice.
        if (framebuffer != 0) {
            GLES20.glDeleteFramebuffers(1, intArrayOf(framebuffer), 0)
            framebuffer = 0
        }
    }

    /**
     * Arguments interleave: directionX follows inputTexture, directionY follows targetTexture, and
     * sigma sits between width and height, so positional callers must keep this order. uTexel is
     * one pixel in texture units, e.g. 1/1920 across a 1920-wide target.
     */
    fun applyGaussianBlur(
        inputTexture: Int,
        directionX: Float,
        targetTexture: Int,
        directionY: Float,
        width: Int,
        sigma: Float,
        height: Int,
    ) {
        beginPass(blurProgram, targetTexture, width, height, true)
        bindTextureUniform(blurProgram, "uSource", inputTexture, 0)
        GLES20.glUniform2f(
            GLES20.glGetUniformLocation(blurProgram, "uTexel"),
            1f / width.toFloat(),
            1f / height.toFloat(),
        )
        GLES20.glUniform2f(GLES20.glGetUniformLocation(blurProgram, "uDirection"), directionX, directionY)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(blurProgram, "uSigma"), sigma)
        drawQuad(blurProgram)
    }

    /**
     * The viewport follows the target size, and both sizes reach the shader as floats in
     * uSourceSize and uTargetSize.
     */
    fun resample(inputTexture: Int, targetTexture: Int, sourceWidth: Int, sourceHeight: Int, targetWidth: Int, targetHeight: Int) {
        beginPass(resampleProgram, targetTexture, targetWidth, targetHeight, true)
        bindTextureUniform(resampleProgram, "uSource", inputTexture, 0)
        GLES20.glUniform2f(
            GLES20.glGetUniformLocation(resampleProgram, "uSourceSize"),
            sourceWidth.toFloat(),
            sourceHeight.toFloat(),
        )
        GLES20.glUniform2f(
            GLES20.glGetUniformLocation(resampleProgram, "uTargetSize"),
            targetWidth.toFloat(),
            targetHeight.toFloat(),
        )
        drawQuad(resampleProgram)
    }

    fun applyLut(inputTexture: Int, lutTexture: Int, targetTexture: Int, width: Int, height: Int, lutSize: Int) {
        beginPass(lutProgram, targetTexture, width, height, true)
        bindTextureUniform(lutProgram, "uSource", inputTexture, 0)
        // The LUT goes on unit 1 as a 3D texture and is bound directly, because bindTextureUniform
        // binds only 2D targets. lutSize is sent as a float.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES30.GL_TEXTURE_3D, lutTexture)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(lutProgram, "uLut"), 1)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(lutProgram, "uLutSize"), lutSize.toFloat())
        drawQuad(lutProgram)
    }

    fun applyDilation(inputTexture: Int, targetTexture: Int, width: Int, height: Int, dilate: Boolean) {
        // initPrograms runs first because the dilation program is linked lazily. dilate true
        // selects the max pass and false the min pass.
        initPrograms()
        beginPass(dilationProgram, targetTexture, width, height, true)
        bindTextureUniform(dilationProgram, "uSource", inputTexture, 0)
        GLES20.glUniform2f(
            GLES20.glGetUniformLocation(dilationProgram, "uTexel"),
            1f / width.toFloat(),
            1f / height.toFloat(),
        )
        GLES20.glUniform1i(GLES20.glGetUniformLocation(dilationProgram, "uDilation"), if (dilate) 1 else 0)
        drawQuad(dilationProgram)
    }

    fun applyVignetteLut(
        inputTexture: Int,
        overlayTexture: Int,
        lutTexture: Int,
        targetTexture: Int,
        width: Int,
        height: Int,
        coeffs: FloatArray,
        lutSize: Int,
    ) {
        // Exactly five coefficients are required; they go to uC0 through uC4 in index order.
        if (coeffs.size != 5) {
            throw IllegalArgumentException("vignette coeffs must be 5-length")
        }

        beginPass(vignetteLutProgram, targetTexture, width, height, true)
        bindTextureUniform(vignetteLutProgram, "uSource", inputTexture, 0)
        bindTextureUniform(vignetteLutProgram, "uOverlay", overlayTexture, 1)
        // Unit 2 holds the 3D LUT because units 0 and 1 already hold the 2D source and overlay.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2)
        GLES20.glBindTexture(GLES30.GL_TEXTURE_3D, lutTexture)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(vignetteLutProgram, "uLut"), 2)

        // uAspectScale divides each side by the shorter one, so 1920×1080 gives (1.778, 1.0).
        // coerceAtLeast(1f) avoids dividing by zero when a side is 0.
        val shortestSide = min(width, height).toFloat().coerceAtLeast(1f)
        GLES20.glUniform2f(
            GLES20.glGetUniformLocation(vignetteLutProgram, "uAspectScale"),
            width.toFloat() / shortestSide,
            height.toFloat() / shortestSide,
        )
        GLES20.glUniform1f(GLES20.glGetUniformLocation(vignetteLutProgram, "uC0"), coeffs[0])
        GLES20.glUniform1f(GLES20.glGetUniformLocation(vignetteLutProgram, "uC1"), coeffs[1])
        GLES20.glUniform1f(GLES20.glGetUniformLocation(vignetteLutProgram, "uC2"), coeffs[2])
        GLES20.glUniform1f(GLES20.glGetUniformLocation(vignetteLutProgram, "uC3"), coeffs[3])
        GLES20.glUniform1f(GLES20.glGetUniformLocation(vignetteLutProgram, "uC4"), coeffs[4])
        GLES20.glUniform1f(GLES20.glGetUniformLocation(vignetteLutProgram, "uLutSize"), lutSize.toFloat())
        drawQuad(vignetteLutProgram)
    }

    fun applySoftOverlay(inputTexture: Int, overlayTexture: Int, targetTexture: Int, width: Int, height: Int) {
        beginPass(softOverlayProgram, targetTexture, width, height, true)
        bindTextureUniform(softOverlayProgram, "uSource", inputTexture, 0)
        bindTextureUniform(softOverlayProgram, "uOverlay", overlayTexture, 1)
        // The overlay alpha is fixed at 0.5; coerceIn leaves that value unchanged.
        GLES20.glUniform1f(
            GLES20.glGetUniformLocation(softOverlayProgram, "uOverlayAlpha"),
            0.5f.coerceIn(0f, 1f),
        )
        drawQuad(softOverlayProgram)
    }

    fun applySkinMask(
        inputTexture: Int,
        legacySoftLightTexture: Int,
        softenedMaskTexture: Int,
        coverageTexture: Int,
        targetTexture: Int,
        sourceWidth: Int,
        sourceHeight: Int,
        totalPixels: Int,
    ) {
        // initPrograms runs first because the final skin program is linked lazily.
        initPrograms()
        beginPass(skinFinalProgram, targetTexture, sourceWidth, sourceHeight, true)
        bindTextureUniform(skinFinalProgram, "uSource", inputTexture, 0)
        bindTextureUniform(skinFinalProgram, "uLegacySoftLight", legacySoftLightTexture, 1)
        bindTextureUniform(skinFinalProgram, "uMask", softenedMaskTexture, 2)
        // The coverage texture is bound to a 2D target on unit 3, and the shader reads only its
        // texel (0,0) as an unsigned count.
        bindTextureUniform(skinFinalProgram, "uCoverageMask", coverageTexture, 3)
        // Sent with glUniform1ui to match the shader's uint uniform; it sets the ceil(total / 200)
        // skin threshold.
        GLES30.glUniform1ui(
            GLES20.glGetUniformLocation(skinFinalProgram, "uPixelCount"),
            totalPixels,
        )
        drawQuad(skinFinalProgram)
    }

    /**
     * Unlike applyOverlayAlpha and applySoftOverlay, this pass sets no alpha uniform.
     */
    fun applyOverlay(inputTexture: Int, overlayTexture: Int, targetTexture: Int, width: Int, height: Int) {
        beginPass(overlayProgram, targetTexture, width, height, true)
        bindTextureUniform(overlayProgram, "uSource", inputTexture, 0)
        bindTextureUniform(overlayProgram, "uOverlay", overlayTexture, 1)
        drawQuad(overlayProgram)
    }

    fun applyOverlayAlpha(inputTexture: Int, overlayTexture: Int, targetTexture: Int, width: Int, height: Int) {
        beginPass(overlayAlphaProgram, targetTexture, width, height, true)
        bindTextureUniform(overlayAlphaProgram, "uSource", inputTexture, 0)
        bindTextureUniform(overlayAlphaProgram, "uOverlay", overlayTexture, 1)
        // The overlay alpha is fixed at 0.4; coerceIn leaves that value unchanged.
        GLES20.glUniform1f(
            GLES20.glGetUniformLocation(overlayAlphaProgram, "uOverlayAlpha"),
            0.4f.coerceIn(0f, 1f),
        )
        drawQuad(overlayAlphaProgram)
    }

    /**
     * Same coefficient check and aspect scale as applyVignetteLut, but with no overlay or LUT.
     */
    fun applyVignette(inputTexture: Int, targetTexture: Int, width: Int, height: Int, coeffs: FloatArray) {
        if (coeffs.size != 5) {
            throw IllegalArgumentException("vignette coeffs must be 5-length")
        }

        beginPass(vignetteProgram, targetTexture, width, height, true)
        bindTextureUniform(vignetteProgram, "uSource", inputTexture, 0)

        val shortestSide = min(width, height).toFloat().coerceAtLeast(1f)
        GLES20.glUniform2f(
            GLES20.glGetUniformLocation(vignetteProgram, "uAspectScale"),
            width.toFloat() / shortestSide,
            height.toFloat() / shortestSide,
        )
        GLES20.glUniform1f(GLES20.glGetUniformLocation(vignetteProgram, "uC0"), coeffs[0])
        GLES20.glUniform1f(GLES20.glGetUniformLocation(vignetteProgram, "uC1"), coeffs[1])
        GLES20.glUniform1f(GLES20.glGetUniformLocation(vignetteProgram, "uC2"), coeffs[2])
        GLES20.glUniform1f(GLES20.glGetUniformLocation(vignetteProgram, "uC3"), coeffs[3])
        GLES20.glUniform1f(GLES20.glGetUniformLocation(vignetteProgram, "uC4"), coeffs[4])
        drawQuad(vignetteProgram)
    }

    /**
     * Same steps as applyVignetteLut, but on a program the caller supplies, which must use the
     * same uniform names. glGetUniformLocation returns -1 for a missing name, and glUniform calls
     * with -1 are ignored.
     */
    fun applyVignetteLutOnProgram(
        programId: Int,
        inputTexture: Int,
        overlayTexture: Int,
        lutTexture: Int,
        targetTexture: Int,
        width: Int,
        height: Int,
        coeffs: FloatArray,
        lutSize: Int,
    ) {
        if (coeffs.size != 5) {
            throw IllegalArgumentException("vignette coeffs must be 5-length")
        }

        beginPass(programId, targetTexture, width, height, true)
        bindTextureUniform(programId, "uSource", inputTexture, 0)
        bindTextureUniform(programId, "uOverlay", overlayTexture, 1)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2)
        GLES20.glBindTexture(GLES30.GL_TEXTURE_3D, lutTexture)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(programId, "uLut"), 2)

        val shortestSide = min(width, height).toFloat().coerceAtLeast(1f)
        GLES20.glUniform2f(
            GLES20.glGetUniformLocation(programId, "uAspectScale"),
            width.toFloat() / shortestSide,
            height.toFloat() / shortestSide,
        )
        GLES20.glUniform1f(GLES20.glGetUniformLocation(programId, "uC0"), coeffs[0])
        GLES20.glUniform1f(GLES20.glGetUniformLocation(programId, "uC1"), coeffs[1])
        GLES20.glUniform1f(GLES20.glGetUniformLocation(programId, "uC2"), coeffs[2])
        GLES20.glUniform1f(GLES20.glGetUniformLocation(programId, "uC3"), coeffs[3])
        GLES20.glUniform1f(GLES20.glGetUniformLocation(programId, "uC4"), coeffs[4])
        GLES20.glUniform1f(GLES20.glGetUniformLocation(programId, "uLutSize"), lutSize.toFloat())
        drawQuad(programId)
    }

    companion object {
        /**
         * Returns the shader handle. On a compile failure it deletes the shader and throws with
         * the type and info log, so callers never receive a failed shader.
         */
        fun compileShader(type: Int, source: String): Int {
            val shader = GLES20.glCreateShader(type)
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)

            val status = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
            if (status[0] == 0) {
                val log = GLES20.glGetShaderInfoLog(shader)
                GLES20.glDeleteShader(shader)
                throw RuntimeException("NormalFilter shader compile failed (type=$type): $log")
            }
            return shader
        }

        fun linkProgram(fragmentSource: String): Int {
            // The vertex shader is compiled on each link and is the same for every program.
            // Positions pass through unchanged and v becomes 1 − y, so the top-left texture
            // coordinate (0,0) samples at (0,1).
            val vertexShader = compileShader(
                GLES20.GL_VERTEX_SHADER,
                """
                #version 300 es
                layout(location = 0) in vec4 aPosition;
                layout(location = 1) in vec2 aTexCoord;
                out vec2 vTexCoord;
                void main() {
                    gl_Position = aPosition;
                    vTexCoord = vec2(aTexCoord.x, 1.0 - aTexCoord.y);
                }
                """.trimIndent() + "\n",
            )

            // Both handles start at 0 so the cleanup can tell what exists. A fragment compile
            // failure leaves both at 0, since compileShader already deleted its shader; a link
            // failure deletes the program in the catch.
            var programId = 0
            var fragmentShader = 0
            try {
                fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource)
                programId = GLES20.glCreateProgram()
                GLES20.glAttachShader(programId, vertexShader)
                GLES20.glAttachShader(programId, fragmentShader)
                GLES20.glLinkProgram(programId)

                val linkStatus = IntArray(1)
                GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, linkStatus, 0)
                if (linkStatus[0] == 0) {
                    throw RuntimeException("NormalFilter program link failed: ${GLES20.glGetProgramInfoLog(programId)}")
                }
            } catch (throwable: Throwable) {
                if (programId != 0) {
                    GLES20.glDeleteProgram(programId)
                }
                throw throwable
            } finally {
                // Shaders are deleted on every path. Once a shader is attached, GL defers its
                // deletion until the program is deleted, so the returned program stays usable.
                GLES20.glDeleteShader(vertexShader)
                if (fragmentShader != 0) {
                    GLES20.glDeleteShader(fragmentShader)
                }
            }

            return programId
        }

        /**
         * Binds to GL_TEXTURE_2D only; this call is also used for the unsigned-integer coverage
         * texture. The uniform is set on the current program, so this must run after beginPass.
         */
        fun bindTextureUniform(program: Int, uniformName: String, texture: Int, unit: Int) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, uniformName), unit)
        }
    }
}
