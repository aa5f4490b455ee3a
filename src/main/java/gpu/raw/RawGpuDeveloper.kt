/*
 * Turns a 16-bit Bayer mosaic into oriented, display-encoded RGB on the GPU and can then smooth
 * chroma and luminance noise over a 9x9 window. createPrograms must run first on a thread with a
 * current GL context: it links four fragment programs against one shared full-screen vertex shader
 * and creates the single framebuffer that every pass renders through. uploadRawTexture turns the
 * frame's CFA buffer into an unsigned-integer texture. developBase reads that texture and writes
 * the base image. The horizontal blur program stores per-row statistics that denoiseChroma
 * averages down each column before blending the base image toward them. Each pass follows the same
 * order: bindTarget, then uniforms, then drawQuad.
 */
package gpu.raw

import android.opengl.GLES30
import app.codec.NativeDngFrame
import app.imaging.ImageUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Develops Bayer CFA data into RGB render targets with OpenGL ES 3.0 fragment passes:
 * demosaic and color conversion into a base texture, then a separable chroma and
 * luminance denoise.
 */
class RawGpuDeveloper {
    /**
     * Four clip-space corners (top-left, bottom-left, top-right, bottom-right) drawn as a triangle
     * strip cover the whole viewport, so the fragment shader runs once per output pixel. The
     * buffer holds 4 vertices × 2 floats × 4 bytes = 32 bytes and is direct, as
     * glVertexAttribPointer needs.
     */
    @JvmField
    val vertexBuffer: FloatBuffer = ByteBuffer.allocateDirect(4 * 8)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()
        .put(
            floatArrayOf(
                -1f, 1f,
                -1f, -1f,
                1f, 1f,
                1f, -1f,
            ),
        ).apply { position(0) }

    /**
     * Program names hold 0 until createPrograms links them and again after release; release skips
     * any name that is 0.
     */
    @JvmField
    var developProgram = 0

    @JvmField
    var edgeAwareProgram = 0

    @JvmField
    var horizontalBlurProgram = 0

    @JvmField
    var verticalChromaProgram = 0

    /**
     * Framebuffer shared by every pass; bindTarget swaps its colour attachment for each target
     * texture.
     */
    @JvmField
    var framebuffer = 0

    /**
     * Must run on the thread where this object's GL context is current. After deleting, the fields
     * are zeroed so that a second call deletes nothing twice and createPrograms can run again.
     */
    fun release() {
        listOf(
            developProgram,
            edgeAwareProgram,
            horizontalBlurProgram,
            verticalChromaProgram,
        ).forEach { program ->
            if (program != 0) GLES30.glDeleteProgram(program)
        }
        if (framebuffer != 0) {
            GLES30.glDeleteFramebuffers(1, intArrayOf(framebuffer), 0)
        }
        developProgram = 0
        edgeAwareProgram = 0
        horizontalBlurProgram = 0
        verticalChromaProgram = 0
        framebuffer = 0
    }

    /**
     * Renders the full demosaic, white balance, vignette, colour matrix and exposure pipeline into
     * outputTexture. The output size is the visible crop, with width and height swapped for
     * transposed orientations. outputTexture must already have that size so that the framebuffer
     * is complete and the viewport covers it.
     */
    internal fun developBase(
        frame: NativeDngFrame,
        parameters: GpuDngDevelopParameters,
        effectiveWhiteBalance: FloatArray,
        cfaTexture: Int,
        outputTexture: Int,
    ) {
        val metadata = frame.metadata
        val orientation = metadata.orientation
        val matrix = metadata.cameraToSrgb
        val visibleWidth = metadata.width
        val visibleHeight = metadata.height
        // Example: a visible crop of 4000x3000 with a transposed orientation yields a 3000x4000
        // target. The shader's sourceCoordinate maps each output pixel back into the untransposed
        // crop.
        val outputWidth = if (ImageUtils.isTransposedOrientation(orientation)) {
            visibleHeight
        } else {
            visibleWidth
        }
        val outputHeight = if (ImageUtils.isTransposedOrientation(orientation)) {
            visibleWidth
        } else {
            visibleHeight
        }

        // The edge-aware program declares none of the profile uniforms (chroma mix, shadow boost,
        // tone map, P3 conversion, mode code). For that reason they are set only below, when the
        // develop program is chosen.
        val program = if (parameters.passPlan == ChromaMethod.EdgeAwareChroma9x9) {
            edgeAwareProgram
        } else {
            developProgram
        }
        // bindTarget activates the program, so every glUniform call that follows applies to it.
        bindTarget(program, outputTexture, outputWidth, outputHeight)
        bindTexture(program, "uCfa", cfaTexture, 0)
        // The raw size bounds the clamp on texelFetch. The visible size and crop origin turn
        // crop-relative positions into raw texel positions.
        GLES30.glUniform2i(
            getUniformLocation(program, "uRawSize"),
            metadata.rawWidth,
            metadata.rawHeight,
        )
        GLES30.glUniform2i(getUniformLocation(program, "uVisibleSize"), visibleWidth, visibleHeight)
        GLES30.glUniform2i(getUniformLocation(program, "uCropOrigin"), metadata.cropLeft, metadata.cropTop)
        // Sends four CFA colour codes, one per position in the 2x2 tile. The shader picks
        // component (y&1)*2+(x&1); for example, pixel (3,2) reads the second component. The black
        // level is looked up by that colour code.
        GLES30.glUniform4iv(GLES30.glGetUniformLocation(program, "uCfaPattern"), 1, metadata.cfaPattern, 0)
        GLES30.glUniform4fv(GLES30.glGetUniformLocation(program, "uBlackLevel"), 1, metadata.blackLevel, 0)
        GLES30.glUniform1f(getUniformLocation(program, "uWhiteLevel"), metadata.whiteLevel)
        GLES30.glUniform3fv(getUniformLocation(program, "uWhiteBalance"), 1, effectiveWhiteBalance, 0)
        // cameraToSrgb is read as a row-major 3x3. Each row is sent from offsets 0, 3 and 6, and
        // the shader takes a dot product of each row with the camera RGB.
        GLES30.glUniform3fv(getUniformLocation(program, "uMatrixRow0"), 1, matrix, 0)
        GLES30.glUniform3fv(getUniformLocation(program, "uMatrixRow1"), 1, matrix, 3)
        GLES30.glUniform3fv(getUniformLocation(program, "uMatrixRow2"), 1, matrix, 6)
        GLES30.glUniform1i(getUniformLocation(program, "uOrientation"), orientation)
        GLES30.glUniform1i(
            getUniformLocation(program, "uHasVignette"),
            if (metadata.hasFixVignetteRadial) 1 else 0,
        )
        // The shader declares uVignette as 7 floats. Indices 0–4 are polynomial coefficients in
        // even powers of the normalised radius, and indices 5 and 6 are the optical centre as
        // fractions of the last pixel index.
        val vignette = metadata.fixVignetteRadial
        GLES30.glUniform1fv(getUniformLocation(program, "uVignette"), vignette.size, vignette, 0)
        GLES30.glUniform1f(getUniformLocation(program, "uExposureMultiplier"), parameters.exposureMultiplier)
        // Only the develop program has these uniforms. Setting them on the edge-aware program
        // would make getUniformLocation throw.
        if (program == developProgram) {
            GLES30.glUniform1f(getUniformLocation(program, "uSimpleChromaMix"), parameters.simpleChromaMix)
            GLES30.glUniform1f(getUniformLocation(program, "uShadowBoost"), parameters.shadowBoost)
            GLES30.glUniform1f(
                getUniformLocation(program, "uLocalToneMapAmount"),
                parameters.localToneMapAmount,
            )
            GLES30.glUniform1i(
                getUniformLocation(program, "uConvertSrgbToDisplayP3"),
                if (parameters.convertSrgbToDisplayP3) 1 else 0,
            )
            // Strips a leading "cm_" and parses the rest as an integer, so a modeId whose rest is
            // not a decimal integer throws NumberFormatException here. The shader skips the chroma
            // mix, tone curve and P3 conversion when the code equals 4.
            GLES30.glUniform1i(
                getUniformLocation(program, "uModeCode"),
                parameters.modeId.removePrefix("cm_").toInt(),
            )
        }
        // drawQuad also unbinds the framebuffer, so the next pass must call bindTarget again.
        drawQuad()
        checkGlError("base develop")
    }

    /**
     * Vertical half of the separable 9x9 denoise. horizontalTexture is expected to hold the
     * horizontal blur program's per-row averages of (blue−luma, red−luma, luma, luma²), rendered
     * at the same width and height as baseTexture.
     */
    fun denoiseChroma(
        baseTexture: Int,
        horizontalTexture: Int,
        targetTexture: Int,
        width: Int,
        height: Int,
        strength: Float,
    ) {
        // Both the output size and the viewport use width and height, and the shader clamps its
        // window rows to that height.
        bindTarget(verticalChromaProgram, targetTexture, width, height)
        bindTexture(verticalChromaProgram, "uBase", baseTexture, 0)
        // The two inputs sit on texture units 0 and 1, so the second binding does not replace the
        // first.
        bindTexture(verticalChromaProgram, "uHorizontal", horizontalTexture, 1)
        GLES30.glUniform2i(getUniformLocation(verticalChromaProgram, "uOutputSize"), width, height)
        // The value scales how far each pixel's luma moves toward the local 9x9 mean. Clamping to
        // 0..0.68 keeps luminance smoothing partial even where every weight in the shader equals
        // 1.
        GLES30.glUniform1f(
            getUniformLocation(verticalChromaProgram, "uLuminanceDenoiseStrength"),
            strength.coerceIn(0.0f, 0.68f),
        )
        drawQuad()
        checkGlError("vertical chroma")
    }

    /**
     * Attaches targetTexture at mip level 0 and throws IllegalStateException when the framebuffer
     * is incomplete, for example when the texture name is 0 or its format cannot be rendered to.
     * The program is activated last, so uniform calls made after this method go to it.
     */
    fun bindTarget(program: Int, targetTexture: Int, width: Int, height: Int) {
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebuffer)
        GLES30.glFramebufferTexture2D(
            GLES30.GL_FRAMEBUFFER,
            GLES30.GL_COLOR_ATTACHMENT0,
            GLES30.GL_TEXTURE_2D,
            targetTexture,
            0,
        )
        // The status is shown in hex in the exception so it can be matched against the GL status
        // constants.
        val status = GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER)
        check(status == GLES30.GL_FRAMEBUFFER_COMPLETE) {
            "GPU RAW framebuffer incomplete: 0x${status.toString(16)}"
        }
        // The viewport must equal the target size. The shaders turn gl_FragCoord directly into
        // integer pixel positions and use the size uniforms to bound their window loops.
        GLES30.glViewport(0, 0, width, height)
        GLES30.glUseProgram(program)
    }

    /**
     * Sends the four strip vertices from client memory on attribute 0, which matches
     * layout(location = 0) in the vertex shader. It then disables the attribute and unbinds the
     * framebuffer.
     */
    fun drawQuad() {
        GLES30.glEnableVertexAttribArray(0)
        // Rewinds the buffer before each draw so the GL always reads from the first vertex.
        vertexBuffer.position(0)
        GLES30.glVertexAttribPointer(0, 2, GLES30.GL_FLOAT, false, 0, vertexBuffer)
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)
        GLES30.glDisableVertexAttribArray(0)
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
    }

    /**
     * Links all four programs and allocates the framebuffer. Any compile or link failure throws
     * and leaves the programs linked so far assigned, so release can still delete them.
     */
    fun createPrograms() {
        // Code shared by both develop programs. normalizedSample subtracts the per-colour black
        // level and divides by max(1, white−black), then clamps to 0..1; for example, raw 2175
        // with black 256 and white 4095 gives 1919/3839 ≈ 0.5. demosaic keeps the native sample.
        // For colour codes 0 and 2 it averages green from the four edge neighbours and the
        // opposite colour from the diagonals. On green sites it uses the left neighbour's colour
        // to decide which of red or blue lies along the row. vignetteGain is 1 + Σ kᵢ·r^(2i+2)
        // with r² normalised by the squared distance to the farthest corner. extendedSrgb applies
        // the sRGB curve mirrored around zero, so negative values keep their sign.
        val preamble = """
            #version 300 es
            precision highp float;
            precision highp int;
            precision highp usampler2D;

            uniform highp usampler2D uCfa;
            uniform ivec2 uRawSize;
            uniform ivec2 uVisibleSize;
            uniform ivec2 uCropOrigin;
            uniform ivec4 uCfaPattern;
            uniform vec4 uBlackLevel;
            uniform float uWhiteLevel;
            uniform vec3 uWhiteBalance;
            uniform vec3 uMatrixRow0;
            uniform vec3 uMatrixRow1;
            uniform vec3 uMatrixRow2;
            uniform int uOrientation;
            uniform int uHasVignette;
            uniform float uVignette[7];
            uniform float uExposureMultiplier;

            int colorAt(ivec2 point) {
                ivec2 p = clamp(point, ivec2(0), uVisibleSize - ivec2(1));
                int index = (p.y & 1) * 2 + (p.x & 1);
                if (index == 0) return uCfaPattern.x;
                if (index == 1) return uCfaPattern.y;
                if (index == 2) return uCfaPattern.z;
                return uCfaPattern.w;
            }

            float blackAt(int color) {
                if (color == 0) return uBlackLevel.x;
                if (color == 1) return uBlackLevel.y;
                if (color == 2) return uBlackLevel.z;
                return uBlackLevel.w;
            }

            float normalizedSample(ivec2 point) {
                ivec2 p = clamp(point, ivec2(0), uVisibleSize - ivec2(1));
                int color = colorAt(p);
                ivec2 rawPoint = clamp(p + uCropOrigin, ivec2(0), uRawSize - ivec2(1));
                float rawValue = float(texelFetch(uCfa, rawPoint, 0).r);
                float black = blackAt(color);
                return clamp((rawValue - black) / max(1.0, uWhiteLevel - black), 0.0, 1.0);
            }

            void addColor(ivec2 point, int firstColor, int secondColor,
                          inout float sum, inout float count) {
                ivec2 p = clamp(point, ivec2(0), uVisibleSize - ivec2(1));
                int color = colorAt(p);
                if (color == firstColor || color == secondColor) {
                    sum += normalizedSample(p);
                    count += 1.0;
                }
            }

            float averageCross(ivec2 p, int firstColor, int secondColor) {
                float sum = 0.0;
                float count = 0.0;
                addColor(p + ivec2(-1, 0), firstColor, secondColor, sum, count);
                addColor(p + ivec2(1, 0), firstColor, secondColor, sum, count);
                addColor(p + ivec2(0, -1), firstColor, secondColor, sum, count);
                addColor(p + ivec2(0, 1), firstColor, secondColor, sum, count);
                return count == 0.0 ? normalizedSample(p) : sum / count;
            }

            float averageDiagonal(ivec2 p, int firstColor) {
                float sum = 0.0;
                float count = 0.0;
                addColor(p + ivec2(-1, -1), firstColor, -1, sum, count);
                addColor(p + ivec2(1, -1), firstColor, -1, sum, count);
                addColor(p + ivec2(-1, 1), firstColor, -1, sum, count);
                addColor(p + ivec2(1, 1), firstColor, -1, sum, count);
                return count == 0.0 ? normalizedSample(p) : sum / count;
            }

            float averageHorizontal(ivec2 p, int firstColor) {
                float sum = 0.0;
                float count = 0.0;
                addColor(p + ivec2(-1, 0), firstColor, -1, sum, count);
                addColor(p + ivec2(1, 0), firstColor, -1, sum, count);
                addColor(p + ivec2(-1, 0), firstColor, -1, sum, count);
                addColor(p + ivec2(1, 0), firstColor, -1, sum, count);
                return count == 0.0 ? normalizedSample(p) : sum / count;
            }

            float averageVertical(ivec2 p, int firstColor) {
                float sum = 0.0;
                float count = 0.0;
                addColor(p + ivec2(0, -1), firstColor, -1, sum, count);
                addColor(p + ivec2(0, 1), firstColor, -1, sum, count);
                addColor(p + ivec2(0, -1), firstColor, -1, sum, count);
                addColor(p + ivec2(0, 1), firstColor, -1, sum, count);
                return count == 0.0 ? normalizedSample(p) : sum / count;
            }

            vec3 demosaic(ivec2 p) {
                int color = colorAt(p);
                if (color == 0) {
                    return vec3(normalizedSample(p),
                        averageCross(p, 1, 3), averageDiagonal(p, 2));
                }
                if (color == 2) {
                    return vec3(averageDiagonal(p, 0),
                        averageCross(p, 1, 3), normalizedSample(p));
                }
                int leftColor = colorAt(ivec2(max(0, p.x - 1), p.y));
                if (leftColor == 0) {
                    return vec3(averageHorizontal(p, 0),
                        normalizedSample(p), averageVertical(p, 2));
                }
                return vec3(averageVertical(p, 0),
                    normalizedSample(p), averageHorizontal(p, 2));
            }

            ivec2 sourceCoordinate(ivec2 outputPoint) {
                if (uOrientation == 2) return ivec2(uVisibleSize.x - 1 - outputPoint.x, outputPoint.y);
                if (uOrientation == 3) return uVisibleSize - ivec2(1) - outputPoint;
                if (uOrientation == 4) return ivec2(outputPoint.x, uVisibleSize.y - 1 - outputPoint.y);
                if (uOrientation == 5) return ivec2(outputPoint.y, outputPoint.x);
                if (uOrientation == 6) return ivec2(outputPoint.y, uVisibleSize.y - 1 - outputPoint.x);
                if (uOrientation == 7) return ivec2(uVisibleSize.x - 1 - outputPoint.y, uVisibleSize.y - 1 - outputPoint.x);
                if (uOrientation == 8) return ivec2(uVisibleSize.x - 1 - outputPoint.y, outputPoint.x);
                return outputPoint;
            }

            float vignetteGain(ivec2 point) {
                if (uHasVignette == 0) return 1.0;
                vec2 last = vec2(uVisibleSize - ivec2(1));
                vec2 center = vec2(uVignette[5], uVignette[6]) * last;
                vec2 maximum = max(center, last - center);
                float maximumRadiusSquared = dot(maximum, maximum);
                vec2 delta = vec2(point) - center;
                float radiusSquared = dot(delta, delta) / maximumRadiusSquared;
                float power = radiusSquared;
                float gain = 1.0;
                for (int index = 0; index < 5; index++) {
                    gain += uVignette[index] * power;
                    power *= radiusSquared;
                }
                return gain;
            }

            float extendedSrgb(float value) {
                float magnitude = abs(value);
                if (magnitude <= 0.0031308) return value * 12.92;
                return sign(value) * (1.055 * pow(magnitude, 1.0 / 2.4) - 0.055);
            }
        """.trimIndent()

        // Full develop path. Before encoding it adds a luma blend controlled by uSimpleChromaMix,
        // a tone curve that only moves values strictly between 0 and 1, and an optional linear
        // sRGB to Display P3 matrix. The output is clamped to ±65504, the largest finite
        // half-float value.
        developProgram = linkProgram(
            "$preamble\n" + """
            uniform float uSimpleChromaMix;
            uniform float uShadowBoost;
            uniform float uLocalToneMapAmount;
            uniform int uConvertSrgbToDisplayP3;
            uniform int uModeCode;
            out vec4 fragColor;

            float applyProfileTone(float value) {
                float result = value;
                if (result > 0.0 && result < 1.0) {
                    result += uShadowBoost * 0.12 * result * (1.0 - result);
                }
                if (result > 0.0 && result < 1.0) {
                    result += uLocalToneMapAmount * 0.08 * result * (1.0 - result) *
                        (0.5 - result);
                }
                return result;
            }

            void main() {
                // GL bottom row is intentionally logical top row so glReadPixels produces Android row order.
                ivec2 outputPoint = ivec2(gl_FragCoord.xy - vec2(0.5));
                ivec2 sourcePoint = sourceCoordinate(outputPoint);
                vec3 camera = demosaic(sourcePoint);
                camera *= uWhiteBalance * vignetteGain(sourcePoint);
                vec3 rgb = vec3(
                    dot(uMatrixRow0, camera),
                    dot(uMatrixRow1, camera),
                    dot(uMatrixRow2, camera)
                );
                rgb *= uExposureMultiplier;
                if (uModeCode != 4) {
                    if (uSimpleChromaMix > 0.0) {
                        float luma = dot(rgb, vec3(0.2126, 0.7152, 0.0722));
                        rgb = rgb * (1.0 - uSimpleChromaMix) +
                            vec3(luma * uSimpleChromaMix);
                    }
                    rgb = vec3(applyProfileTone(rgb.r), applyProfileTone(rgb.g), applyProfileTone(rgb.b));
                    if (uConvertSrgbToDisplayP3 != 0) {
                        rgb = vec3(
                            0.82259287 * rgb.r + 0.17753395 * rgb.g,
                            0.03319951 * rgb.r + 0.96678350 * rgb.g,
                            0.01708535 * rgb.r + 0.07239572 * rgb.g + 0.91030148 * rgb.b
                        );
                    }
                }
                rgb = vec3(extendedSrgb(rgb.r), extendedSrgb(rgb.g), extendedSrgb(rgb.b));
                fragColor = vec4(clamp(rgb, vec3(-65504.0), vec3(65504.0)), 1.0);
            }
            """.trimIndent(),
        )
        // The same pipeline as the develop program without any profile adjustments. It ends with
        // exposure, sRGB encoding and the same ±65504 clamp.
        edgeAwareProgram = linkProgram(
            "$preamble\n" + """
            out vec4 fragColor;

            void main() {
                // GL bottom row is intentionally logical top row so glReadPixels produces Android row order.
                ivec2 outputPoint = ivec2(gl_FragCoord.xy - vec2(0.5));
                ivec2 sourcePoint = sourceCoordinate(outputPoint);
                vec3 camera = demosaic(sourcePoint);
                camera *= uWhiteBalance * vignetteGain(sourcePoint);
                vec3 rgb = vec3(
                    dot(uMatrixRow0, camera),
                    dot(uMatrixRow1, camera),
                    dot(uMatrixRow2, camera)
                );
                rgb *= uExposureMultiplier;
                rgb = vec3(extendedSrgb(rgb.r), extendedSrgb(rgb.g), extendedSrgb(rgb.b));
                fragColor = vec4(clamp(rgb, vec3(-65504.0), vec3(65504.0)), 1.0);
            }
            """.trimIndent(),
        )
        // First half of the 9x9 box statistics. For each pixel it averages, over up to 9 columns
        // on its row, the values (blue−luma, red−luma, luma, luma²) using Rec. 709 luma weights.
        // At the image edge the divisor shrinks; at x=0 only columns 0–4 count, so it divides by
        // 5.
        horizontalBlurProgram = linkProgram(
            """
            #version 300 es
            precision highp float;
            precision highp int;
            uniform sampler2D uBase;
            uniform ivec2 uOutputSize;
            out vec4 fragColor;

            void main() {
                ivec2 point = ivec2(gl_FragCoord.xy - vec2(0.5));
                int left = max(0, point.x - 4);
                int right = min(uOutputSize.x - 1, point.x + 4);
                vec4 sum = vec4(0.0);
                for (int offset = -4; offset <= 4; offset++) {
                    int x = point.x + offset;
                    if (x >= left && x <= right) {
                        vec3 rgb = texelFetch(uBase, ivec2(x, point.y), 0).rgb;
                        float luma = dot(rgb, vec3(0.2126, 0.7152, 0.0722));
                        sum += vec4(rgb.b - luma, rgb.r - luma, luma, luma * luma);
                    }
                }
                fragColor = sum / float(right - left + 1);
            }
            """.trimIndent(),
        )
        // Averages the horizontal statistics over up to 9 rows to get 9x9 means. Variance is
        // E[l²]−E[l]², floored at 0. Luma moves toward the mean only where the window is flat, the
        // pixel is close to the mean and it is not a highlight. Chroma moves toward the mean by
        // 1−smoothstep of (delta−0.025)/0.075; for example, delta 0.0625 gives normalised 0.5 and
        // weight 0.5, while deltas of 0.1 or more stay unchanged. Green is then solved back from
        // the luma equation.
        verticalChromaProgram = linkProgram(
            """
            #version 300 es
            precision highp float;
            precision highp int;
            uniform sampler2D uBase;
            uniform sampler2D uHorizontal;
            uniform ivec2 uOutputSize;
            uniform float uLuminanceDenoiseStrength;
            out vec4 fragColor;

            void main() {
                ivec2 point = ivec2(gl_FragCoord.xy - vec2(0.5));
                int top = max(0, point.y - 4);
                int bottom = min(uOutputSize.y - 1, point.y + 4);
                vec4 sum = vec4(0.0);
                for (int offset = -4; offset <= 4; offset++) {
                    int y = point.y + offset;
                    if (y >= top && y <= bottom) {
                        sum += texelFetch(uHorizontal, ivec2(point.x, y), 0);
                    }
                }
                vec4 statistics = sum / float(bottom - top + 1);
                vec2 mean = statistics.rg;
                vec3 rgb = texelFetch(uBase, point, 0).rgb;
                float luma = dot(rgb, vec3(0.2126, 0.7152, 0.0722));
                vec2 chroma = vec2(rgb.b - luma, rgb.r - luma);
                float localMean = statistics.b;
                float localVariance = max(statistics.a - localMean * localMean, 0.0);
                float flatWeight = 1.0 - smoothstep(0.00035, 0.0032, localVariance);
                float similarityWeight = 1.0 - smoothstep(0.018, 0.075, abs(luma - localMean));
                float highlightWeight = 1.0 - smoothstep(0.70, 0.92, max(luma, localMean));
                float luminanceWeight = clamp(
                    uLuminanceDenoiseStrength * flatWeight * similarityWeight *
                        highlightWeight,
                    0.0,
                    1.0
                );
                float filteredLuma = mix(luma, localMean, luminanceWeight);
                float delta = max(abs(chroma.x - mean.x), abs(chroma.y - mean.y));
                float normalized = clamp((delta - 0.025) / 0.075, 0.0, 1.0);
                float smoothValue = normalized * normalized * (3.0 - 2.0 * normalized);
                float weight = 1.0 - smoothValue;
                vec2 filtered = mix(chroma, mean, weight);
                float red = filteredLuma + filtered.y;
                float blue = filteredLuma + filtered.x;
                float green = (filteredLuma - 0.2126 * red - 0.0722 * blue) / 0.7152;
                fragColor = vec4(clamp(vec3(red, green, blue), vec3(-65504.0), vec3(65504.0)), 1.0);
            }
            """.trimIndent(),
        )

        // Exactly one framebuffer is created here; bindTarget only re-attaches textures to it.
        val ids = IntArray(1)
        GLES30.glGenFramebuffers(1, ids, 0)
        framebuffer = ids[0]
        checkGlError("framebuffer allocation")
    }

    companion object {
        /**
         * Passes the quad corners straight through, so the fragment shaders work entirely from
         * gl_FragCoord and need no varyings.
         */
        private val VERTEX_SHADER = """
            #version 300 es
            layout(location = 0) in vec4 aPosition;
            void main() {
                gl_Position = aPosition;
            }
        """.trimIndent()

        /**
         * A fresh vertex shader is compiled for every program. Both shaders are deleted in
         * finally, which under GL rules only flags them while they are attached, so they stay
         * alive for as long as the program does.
         */
        @JvmStatic
        fun linkProgram(fragmentSource: String): Int {
            val vertexShader = compileShader(GLES30.GL_VERTEX_SHADER, VERTEX_SHADER)
            val fragmentShader = compileShader(GLES30.GL_FRAGMENT_SHADER, fragmentSource)
            val program = GLES30.glCreateProgram()
            // When linking fails, the program is deleted before the exception is rethrown, so the
            // caller never receives a name that cannot be used.
            try {
                GLES30.glAttachShader(program, vertexShader)
                GLES30.glAttachShader(program, fragmentShader)
                GLES30.glLinkProgram(program)
                val status = IntArray(1)
                GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, status, 0)
                check(status[0] != GLES30.GL_FALSE) {
                    "GPU RAW program link failed: ${GLES30.glGetProgramInfoLog(program)}"
                }
            } catch (error: Exception) {
                GLES30.glDeleteProgram(program)
                throw error
            } finally {
                GLES30.glDeleteShader(vertexShader)
                GLES30.glDeleteShader(fragmentShader)
            }
            return program
        }

        /**
         * Returns a compiled shader name, or deletes the shader and throws IllegalStateException
         * with the driver's info log.
         */
        @JvmStatic
        fun compileShader(type: Int, source: String): Int {
            val shader = GLES30.glCreateShader(type)
            GLES30.glShaderSource(shader, source)
            GLES30.glCompileShader(shader)
            val status = IntArray(1)
            GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, status, 0)
            if (status[0] == GLES30.GL_FALSE) {
                val log = GLES30.glGetShaderInfoLog(shader)
                GLES30.glDeleteShader(shader)
                error("GPU RAW shader compile failed: $log")
            }
            return shader
        }

        /**
         * Uploads rawWidth×rawHeight unsigned 16-bit samples as an R16UI texture and returns a
         * texture name owned by the caller. The source buffer must be direct and hold at least 2
         * bytes per sample; for example, 6000x4000 needs 48,000,000 bytes.
         */
        @JvmStatic
        internal fun uploadRawTexture(frame: NativeDngFrame): Int {
            val metadata = frame.metadata
            val source = frame.cfaBuffer
            require(source.isDirect) { "CFA buffer must be direct" }
            require(source.capacity() >= metadata.rawWidth * metadata.rawHeight * 2) {
                "CFA buffer is smaller than declared RAW dimensions"
            }
            // Working on a duplicate sets native byte order and position 0 without touching the
            // position or order of the caller's buffer.
            val buffer = source.duplicate()
                .order(ByteOrder.nativeOrder())
            buffer.position(0)
            val ids = IntArray(1)
            GLES30.glGenTextures(1, ids, 0)
            val texture = ids[0]
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture)
            // Integer formats such as R16UI cannot be filtered, so the texture is only complete
            // with NEAREST filtering. The shaders read it with texelFetch and their own clamping.
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST)
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST)
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
            // Rows of 16-bit samples are only guaranteed 2-byte alignment. With the default of 4,
            // an odd width such as 4001 (8002 bytes per row) would be read as padded to 8004
            // bytes.
            GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 2)
            GLES30.glTexImage2D(
                GLES30.GL_TEXTURE_2D,
                0,
                GLES30.GL_R16UI,
                metadata.rawWidth,
                metadata.rawHeight,
                0,
                GLES30.GL_RED_INTEGER,
                GLES30.GL_UNSIGNED_SHORT,
                buffer,
            )
            // Restores the GL default alignment so later uploads in the same context are not
            // affected.
            GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 4)
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
            // On an upload error the new texture is deleted before rethrowing, so a failed call
            // leaves no texture behind.
            try {
                checkGlError("CFA upload")
            } catch (error: Exception) {
                if (texture != 0) GLES30.glDeleteTextures(1, intArrayOf(texture), 0)
                throw error
            }
            return texture
        }

        /**
         * glGetUniformLocation returns −1 both for misspelled names and for uniforms the compiler
         * removed as unused. Either case throws here instead of letting the glUniform call be
         * silently ignored.
         */
        @JvmStatic
        fun getUniformLocation(program: Int, name: String): Int {
            val location = GLES30.glGetUniformLocation(program, name)
            check(location >= 0) { "GPU RAW shader is missing uniform $name" }
            return location
        }

        /**
         * Binds the texture on the given unit and points the sampler uniform at that unit. The
         * program must already be in use, which bindTarget ensures.
         */
        @JvmStatic
        fun bindTexture(program: Int, name: String, texture: Int, unit: Int) {
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + unit)
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture)
            GLES30.glUniform1i(getUniformLocation(program, name), unit)
        }

        /**
         * glGetError reports one pending error flag per call, so this checks only the first error
         * recorded since the last query.
         */
        @JvmStatic
        fun checkGlError(operation: String) {
            val error = GLES30.glGetError()
            check(error == GLES30.GL_NO_ERROR) { "$operation failed: 0x${error.toString(16)}" }
        }
    }
}
