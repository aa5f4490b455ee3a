/*
 * Runs full-screen fragment-shader passes for the FujiR pipeline on OpenGL ES 3.0. Each apply
 * method calls beginPass to attach an output texture to the shared framebuffer and make its
 * program current, binds input textures and sets uniforms, then calls drawQuad to draw a
 * four-vertex strip and unbind the framebuffer. The program and framebuffer handles are public
 * fields that start at 0 and are assigned from outside; release deletes the nonzero ones and
 * resets them. The companion compiles and links programs against a shared pass-through vertex
 * shader and provides the sampler and LUT helpers. Every call needs a current GL context on the
 * calling thread.
 */
package gpu.raw

import android.opengl.GLES20
import android.opengl.GLES30
import java.nio.ByteBuffer
import java.nio.FloatBuffer

class FujiRPasses {
    /**
     * Clip-space corners in triangle-strip order (top-left, bottom-left, top-right, bottom-right),
     * so the four vertices cover the whole viewport; 32 bytes holds 4 vertices of 2 floats each.
     */
    private val positionBuffer: FloatBuffer = ByteBuffer.allocateDirect(32)
        .toNativeFloatBuffer()
        .put(
            floatArrayOf(
                -1f, 1f,
                -1f, -1f,
                1f, 1f,
                1f, -1f,
            ),
        )
    /**
     * Texture coordinates per corner in the same order; the vertex shader flips y, so the top-left
     * corner's (0, 0) becomes vTexCoord (0, 1), the top row under GL's bottom-left texture origin.
     */
    private val texCoordBuffer: FloatBuffer = ByteBuffer.allocateDirect(32)
        .toNativeFloatBuffer()
        .put(
            floatArrayOf(
                0f, 0f,
                0f, 1f,
                1f, 0f,
                1f, 1f,
            ),
        )
    @JvmField
    var baseProgram: Int = 0
    @JvmField
    var blurProgram: Int = 0
    @JvmField
    var deltaProgram: Int = 0
    @JvmField
    var combineProgram: Int = 0
    @JvmField
    var toneProgram: Int = 0
    @JvmField
    var lutProgram: Int = 0
    /**
     * One framebuffer reused by every pass; beginPass swaps its color attachment to each pass's
     * output texture.
     */
    @JvmField
    var framebuffer: Int = 0

    /**
     * put leaves each buffer's position at 8, past the data; rewinding to 0 makes
     * glVertexAttribPointer read from the first vertex. Kotlin runs this after the property
     * initializers above because of declaration order.
     */
    init {
        positionBuffer.position(0)
        texCoordBuffer.position(0)
    }

    fun applyBlurPass(
        source: Int,
        output: Int,
        width: Int,
        height: Int,
    ) {
        // The blur offset uDelta is fixed at (0, 4); only the source, output and size vary between
        // calls.
        beginPass(blurProgram, output, width, height)
        bindSampler(blurProgram, "uSource", source, 0)
        GLES20.glUniform2f(GLES20.glGetUniformLocation(blurProgram, "uTexSize"), width.toFloat(), height.toFloat())
        GLES20.glUniform2f(GLES20.glGetUniformLocation(blurProgram, "uDelta"), 0f, 4f)
        drawQuad(blurProgram)
    }

    fun applyDeltaPass(
        source: Int,
        delta1x: Float,
        output: Int,
        width: Int,
        height: Int,
    ) {
        // uDelta1 here is (delta1x, -2), the same value applyCombinePass sends as its uDelta0.
        beginPass(deltaProgram, output, width, height)
        bindSampler(deltaProgram, "uSource", source, 0)
        GLES20.glUniform2f(GLES20.glGetUniformLocation(deltaProgram, "uTexSize"), width.toFloat(), height.toFloat())
        GLES20.glUniform2f(GLES20.glGetUniformLocation(deltaProgram, "uDelta0"), 0f, 4f)
        GLES20.glUniform2f(GLES20.glGetUniformLocation(deltaProgram, "uDelta1"), delta1x, -2f)
        drawQuad(deltaProgram)
    }

    fun applyCombinePass(
        vertical: Int,
        diagonal: Int,
        output: Int,
        width: Int,
        height: Int,
        delta1x: Float,
        delta2x: Float,
    ) {
        beginPass(combineProgram, output, width, height)
        // Two inputs on units 0 and 1; every uniform set below lands in combineProgram because
        // beginPass made it the program in use.
        bindSampler(combineProgram, "uVertical", vertical, 0)
        bindSampler(combineProgram, "uDiagonal", diagonal, 1)
        GLES20.glUniform2f(GLES20.glGetUniformLocation(combineProgram, "uTexSize"), width.toFloat(), height.toFloat())
        GLES20.glUniform2f(GLES20.glGetUniformLocation(combineProgram, "uDelta0"), delta1x, -2f)
        GLES20.glUniform2f(GLES20.glGetUniformLocation(combineProgram, "uDelta1"), delta2x, -2f)
        GLES20.glUniform1f(
            GLES20.glGetUniformLocation(combineProgram, "uPostPower"),
            0.3162278f,
        )
        GLES20.glUniform1f(
            GLES20.glGetUniformLocation(combineProgram, "uCombineScale"),
            0.33333334f,
        )
        drawQuad(combineProgram)
    }

    fun applyFinalPass(
        source: Int,
        vibranceProfile: Int,
        vibranceProfileDimension: Int,
        vignetteProfile: Int,
        vignetteStart: Float,
        vignetteEnd: Float,
        temperatureMappingProfile: Int,
        temperatureMappingProfileDimension: Int,
        temperatureTintDomainMin: FloatArray,
        temperatureTintDomainMax: FloatArray,
        output: Int,
        width: Int,
        height: Int,
    ) {
        // Texture units are fixed: 0 source, 1 vibrance cube, 2 vignette radial LUT, 3
        // temperature/tint cube. The two 3D cubes are bound by hand because bindSampler always
        // binds GL_TEXTURE_2D.
        beginPass(toneProgram, output, width, height)
        bindSampler(toneProgram, "uSource", source, 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 1)
        GLES20.glBindTexture(GLES30.GL_TEXTURE_3D, vibranceProfile)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(toneProgram, "uHsVibranceCube"), 1)
        GLES20.glUniform1f(
            GLES20.glGetUniformLocation(toneProgram, "uHsVibranceCubeDim"),
            vibranceProfileDimension.toFloat(),
        )
        // Rejects NaN or infinite bounds and an empty or reversed range; for example start 0.8
        // with end 0.8 throws IllegalArgumentException.
        require(
            vignetteStart.isFinite() &&
                vignetteEnd.isFinite() &&
                vignetteStart < vignetteEnd,
        ) { "FujiR vignette radial LUT domain is invalid" }
        bindSampler(toneProgram, "uVignetteRadialLut", vignetteProfile, 2)
        GLES20.glUniform2f(
            GLES20.glGetUniformLocation(toneProgram, "uVignetteRadialDomain"),
            vignetteStart,
            vignetteEnd,
        )
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 3)
        GLES20.glBindTexture(GLES30.GL_TEXTURE_3D, temperatureMappingProfile)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(toneProgram, "uTemperatureTintCube"), 3)
        GLES20.glUniform1f(
            GLES20.glGetUniformLocation(toneProgram, "uTemperatureTintCubeDim"),
            temperatureMappingProfileDimension.toFloat(),
        )
        // The size check runs before indexing, so a short array fails with this message rather
        // than ArrayIndexOutOfBoundsException; longer arrays are rejected too.
        require(
            temperatureTintDomainMin.size == 3 &&
                temperatureTintDomainMax.size == 3,
        ) {
            "FujiR temperature/tint LUT domain must contain three components"
        }
        GLES20.glUniform3f(
            GLES20.glGetUniformLocation(toneProgram, "uTemperatureTintDomainMin"),
            temperatureTintDomainMin[0],
            temperatureTintDomainMin[1],
            temperatureTintDomainMin[2],
        )
        GLES20.glUniform3f(
            GLES20.glGetUniformLocation(toneProgram, "uTemperatureTintDomainMax"),
            temperatureTintDomainMax[0],
            temperatureTintDomainMax[1],
            temperatureTintDomainMax[2],
        )
        GLES20.glUniform2f(GLES20.glGetUniformLocation(toneProgram, "uTexSize"), width.toFloat(), height.toFloat())
        drawQuad(toneProgram)
    }

    /**
     * Prepares the shared framebuffer for one pass: attaches level 0 of output as color attachment
     * 0, checks completeness, sets the viewport to width x height, clears to opaque black and
     * makes program current. It must precede a pass's glUniform calls, since glUniform writes to
     * the program in use. An incomplete framebuffer throws IllegalArgumentException with the
     * status in hex.
     */
    fun beginPass(
        program: Int,
        output: Int,
        width: Int,
        height: Int,
    ) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer)
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER,
            GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D,
            output,
            0,
        )
        val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
        require(status == GLES20.GL_FRAMEBUFFER_COMPLETE) {
            "FBO incomplete: 0x${status.toString(16)}"
        }
        GLES20.glViewport(0, 0, width, height)
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glUseProgram(program)
    }

    /**
     * Looks up aPosition and aTexCoord by name on each call; for programs from createProgram they
     * resolve to layout locations 0 and 1. Stride 0 means tightly packed float pairs. The strip
     * draws two triangles over the viewport, then the default framebuffer is bound, so the next
     * pass needs beginPass again.
     */
    fun drawQuad(program: Int) {
        val positionLocation = GLES20.glGetAttribLocation(program, "aPosition")
        GLES20.glEnableVertexAttribArray(positionLocation)
        GLES20.glVertexAttribPointer(
            positionLocation,
            2,
            GLES20.GL_FLOAT,
            false,
            0,
            positionBuffer,
        )
        val texCoordLocation = GLES20.glGetAttribLocation(program, "aTexCoord")
        GLES20.glEnableVertexAttribArray(texCoordLocation)
        GLES20.glVertexAttribPointer(
            texCoordLocation,
            2,
            GLES20.GL_FLOAT,
            false,
            0,
            texCoordBuffer,
        )
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }

    /**
     * Deletes only nonzero handles and zeroes every field, so a second release issues no further
     * deletes.
     */
    fun release() {
        intArrayOf(baseProgram, blurProgram, deltaProgram, combineProgram, toneProgram, lutProgram)
            .filter { it != 0 }
            .forEach(GLES20::glDeleteProgram)
        baseProgram = 0
        blurProgram = 0
        deltaProgram = 0
        combineProgram = 0
        toneProgram = 0
        lutProgram = 0
        if (framebuffer != 0) {
            GLES20.glDeleteFramebuffers(1, intArrayOf(framebuffer), 0)
            framebuffer = 0
        }
    }

    companion object {
        /**
         * Activates textureUnit, binds texture there as GL_TEXTURE_2D and points the sampler
         * uniform at that unit index. The program must already be in use; if name is not an active
         * uniform its location is -1 and GL ignores the glUniform1i call.
         */
        @JvmStatic
        fun bindSampler(
            program: Int,
            name: String,
            texture: Int,
            textureUnit: Int,
        ) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureUnit)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, name), textureUnit)
        }

        /**
         * Compiles the shared vertex shader and the given fragment shader, links them and returns
         * the program handle. On link failure it reads the log, deletes the program and both
         * shaders, then throws RuntimeException. On success the shaders are deleted at once; GL
         * keeps them alive while they stay attached to the program.
         */
        fun createProgram(fragmentShader: String): Int {
            val vertexShader =
                compileShader(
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

                    """.trimIndent(),
                )
            val fragment = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader)
            val program = GLES20.glCreateProgram()
            GLES20.glAttachShader(program, vertexShader)
            GLES20.glAttachShader(program, fragment)
            GLES20.glLinkProgram(program)
            val status = IntArray(1)
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
            if (status[0] == 0) {
                val log = GLES20.glGetProgramInfoLog(program)
                GLES20.glDeleteProgram(program)
                GLES20.glDeleteShader(vertexShader)
                GLES20.glDeleteShader(fragment)
                throw RuntimeException("FUJI_R program link failed: $log")
            }
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragment)
            return program
        }

        /**
         * Returns a compiled shader of the given GL type; on failure it deletes the shader and
         * throws with the info log and the numeric type enum.
         */
        fun compileShader(
            type: Int,
            source: String,
        ): Int {
            val shader = GLES20.glCreateShader(type)
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            val status = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
            if (status[0] == 0) {
                val log = GLES20.glGetShaderInfoLog(shader)
                GLES20.glDeleteShader(shader)
                throw RuntimeException("FUJI_R shader compile failed (type=$type): $log")
            }
            return shader
        }

        /**
         * Static entry that draws through passes.lutProgram with that instance's framebuffer and
         * quad: source on unit 0, LUT texture on unit 1, uLutSize from lutWidth x lutHeight and
         * uLutDimension fixed at 64. The highlight flag goes through glUniform1i as 1 or 0, which
         * is how a GLSL bool uniform is set.
         */
        @JvmStatic
        fun applyLut(
            passes: FujiRPasses,
            source: Int,
            lut: Int,
            output: Int,
            width: Int,
            height: Int,
            lutWidth: Int,
            lutHeight: Int,
            highlightMagentaRecoveryEnabled: Boolean,
        ) {
            passes.beginPass(passes.lutProgram, output, width, height)
            bindSampler(passes.lutProgram, "uSource", source, 0)
            bindSampler(passes.lutProgram, "uLut", lut, 1)
            GLES20.glUniform2f(
                GLES20.glGetUniformLocation(passes.lutProgram, "uLutSize"),
                lutWidth.toFloat(),
                lutHeight.toFloat(),
            )
            GLES20.glUniform1f(GLES20.glGetUniformLocation(passes.lutProgram, "uLutDimension"), 64f)
            GLES20.glUniform1f(
                GLES20.glGetUniformLocation(passes.lutProgram, "uIntensity"),
                1f.coerceIn(0f, 1f),
            )
            GLES20.glUniform1i(
                GLES20.glGetUniformLocation(passes.lutProgram, "uHighlightMagentaRecoveryEnabled"),
                if (highlightMagentaRecoveryEnabled) 1 else 0,
            )
            passes.drawQuad(passes.lutProgram)
        }
    }
}
