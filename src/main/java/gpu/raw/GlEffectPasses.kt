/*
 * Holds the GL objects for a set of full-screen effect passes and runs them. Each pass attaches a
 * target texture to one shared framebuffer, sets the viewport, clears it and binds a program, then
 * sets sampler and uniform values and draws a four-vertex triangle strip over clip space, and
 * finally unbinds the framebuffer. Program handles and the framebuffer are plain fields assigned
 * from outside after construction, with createProgram pairing each fragment source with a fixed
 * vertex shader. All calls need a current GL context, and beginPass must come before drawQuad,
 * which relies on the binding, viewport and program it set.
 */
package gpu.raw

import android.opengl.GLES20
import app.platform.ComposeNodeHelper
import java.nio.ByteBuffer
import java.nio.FloatBuffer

class GlEffectPasses {
    /**
     * Clip-space corners in strip order top-left, bottom-left, top-right, bottom-right; the direct
     * buffer is 4 vertices × 2 floats × 4 bytes = 32 bytes.
     */
    val quadVertices: FloatBuffer = ComposeNodeHelper.asNativeFloatBuffer(ByteBuffer.allocateDirect(4 * 2 * 4))
        .put(floatArrayOf(
            -1f, 1f,
            -1f, -1f,
            1f, 1f,
            1f, -1f
        ))
    /**
     * Texture coordinates paired with the vertices above, with v = 0 on the top vertices; the
     * shared vertex shader flips v, so the top-left vertex samples at v = 1.
     */
    val quadTexCoords: FloatBuffer = ComposeNodeHelper.asNativeFloatBuffer(ByteBuffer.allocateDirect(4 * 2 * 4))
        .put(floatArrayOf(
            0f, 0f,
            0f, 1f,
            1f, 0f,
            1f, 1f
        ))
    /**
     * Program handles stay 0 until assigned after construction, and release treats 0 as nothing to
     * delete.
     */
    @JvmField
    var spinProgram = 0
    @JvmField
    var grainProgram = 0
    @JvmField
    var copyProgram = 0
    @JvmField
    var blurProgram = 0
    @JvmField
    var upscaleProgram = 0
    @JvmField
    var glowProgram = 0
    @JvmField
    var lutProgram = 0
    /**
     * One framebuffer reused by every pass; each beginPass re-attaches its own target texture to
     * it.
     */
    @JvmField
    var framebuffer = 0

    /**
     * put leaves each buffer's position at its end, so rewinding to 0 makes glVertexAttribPointer
     * read from the first vertex.
     */
    init {
        quadVertices.position(0)
        quadTexCoords.position(0)
    }

    /**
     * Needs the context that created these objects to be current; handles are reset to 0 so a
     * repeated call deletes nothing twice.
     */
    fun release() {
        for (program in intArrayOf(spinProgram, grainProgram, copyProgram, blurProgram, upscaleProgram, glowProgram, lutProgram)) {
            if (program != 0) {
                GLES20.glDeleteProgram(program)
            }
        }
        spinProgram = 0
        grainProgram = 0
        copyProgram = 0
        blurProgram = 0
        upscaleProgram = 0
        glowProgram = 0
        lutProgram = 0
        if (framebuffer != 0) {
            GLES20.glDeleteFramebuffers(1, intArrayOf(framebuffer), 0)
            framebuffer = 0
        }
    }

    companion object {
        /**
         * Binds the texture to the given unit and points the named sampler at that unit, e.g. unit
         * 1 activates GL_TEXTURE1 and sets the sampler to 1; glUniform1i targets the program in
         * use, so beginPass must have run first.
         */
        @JvmStatic
        fun bindTextureUniform(program: Int, name: String, texture: Int, unit: Int) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, name), unit)
        }

        /**
         * Every program gets the same vertex shader, which passes positions through and flips v;
         * attribute locations 0 and 1 are fixed in its layout qualifiers.
         */
        fun createProgram(fragmentShaderSource: String): Int {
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

                """.trimIndent(),
            )
            val fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource)
            val program = GLES20.glCreateProgram()
            GLES20.glAttachShader(program, vertexShader)
            GLES20.glAttachShader(program, fragmentShader)
            GLES20.glLinkProgram(program)
            val status = IntArray(1)
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
            // On link failure the info log is read before anything is deleted, then the program
            // and both shaders are deleted and the log is thrown.
            if (status[0] == 0) {
                val error = GLES20.glGetProgramInfoLog(program)
                GLES20.glDeleteProgram(program)
                GLES20.glDeleteShader(vertexShader)
                GLES20.glDeleteShader(fragmentShader)
                throw RuntimeException("CCDR program link failed: $error")
            }
            // After a successful link, deleting the shaders only flags them, and GL frees them
            // once the program is deleted.
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)
            return program
        }

        /**
         * Returns the shader handle, or deletes it and throws with its info log when the compile
         * status is 0.
         */
        fun compileShader(type: Int, source: String): Int {
            val shader = GLES20.glCreateShader(type)
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            val status = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
            if (status[0] == 0) {
                val error = GLES20.glGetShaderInfoLog(shader)
                GLES20.glDeleteShader(shader)
                throw RuntimeException(ComposeNodeHelper.formatShaderError(type, "CCDR shader compile failed (type=", "): ", error))
            }
            return shader
        }

        /**
         * With intensity 1 the shader's mix yields the LUT color before highlight recovery. The
         * LUT is slices tiled in a 2D texture: for dimension 64 and a 512 × 512 LUT there are 8
         * tiles per row, and blue 0.5 gives index 31.5, so slices 31 at tile (7, 3) and 32 at tile
         * (0, 4) are sampled at red and green offsets and mixed 50/50.
         */
        @JvmStatic
        fun applyLut(
            passes: GlEffectPasses,
            sourceTexture: Int,
            lutTexture: Int,
            targetTexture: Int,
            width: Int,
            height: Int,
            lutWidth: Int,
            lutHeight: Int,
            highlightMagentaRecoveryEnabled: Boolean,
        ) {
            passes.beginPass(passes.lutProgram, targetTexture, width, height)
            bindTextureUniform(passes.lutProgram, "uSource", sourceTexture, 0)
            bindTextureUniform(passes.lutProgram, "uLut", lutTexture, 1)
            GLES20.glUniform2f(
                GLES20.glGetUniformLocation(passes.lutProgram, "uLutSize"),
                lutWidth.toFloat(),
                lutHeight.toFloat(),
            )
            // LUT 维度固定为 64。
            GLES20.glUniform1f(GLES20.glGetUniformLocation(passes.lutProgram, "uLutDimension"), 64.0f)
            GLES20.glUniform1f(
                GLES20.glGetUniformLocation(passes.lutProgram, "uIntensity"),
                1.0f.coerceIn(0.0f, 1.0f),
            )
            // A flag of 0 makes the recovery step return the blended color unchanged. When it is
            // on, a pixel whose source has no green deficit but maps to (0.95, 0.6, 0.95) gets the
            // full severe weight and comes out as gray 0.95.
            GLES20.glUniform1i(
                GLES20.glGetUniformLocation(passes.lutProgram, "uHighlightMagentaRecoveryEnabled"),
                if (highlightMagentaRecoveryEnabled) 1 else 0,
            )
            passes.drawQuad(passes.lutProgram)
        }
    }

    /**
     * Throws IllegalArgumentException with the status in hex when the attachment leaves the
     * framebuffer incomplete. The clear to opaque black comes before the draw, which covers the
     * whole viewport.
     */
    fun beginPass(program: Int, targetTexture: Int, width: Int, height: Int) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer)
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER,
            GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D,
            targetTexture,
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
     * Attribute locations are looked up by name on every call. The strip draws two triangles over
     * the viewport, and then the default framebuffer is rebound, so the next pass must call
     * beginPass again.
     */
    fun drawQuad(program: Int) {
        val posLoc = GLES20.glGetAttribLocation(program, "aPosition")
        GLES20.glEnableVertexAttribArray(posLoc)
        GLES20.glVertexAttribPointer(posLoc, 2, GLES20.GL_FLOAT, false, 0, quadVertices)
        val uvLoc = GLES20.glGetAttribLocation(program, "aTexCoord")
        GLES20.glEnableVertexAttribArray(uvLoc)
        GLES20.glVertexAttribPointer(uvLoc, 2, GLES20.GL_FLOAT, false, 0, quadTexCoords)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }

    /**
     * One direction of a separable blur, so it is run with (1, 0) and then (0, 1) through an
     * intermediate texture. The shader adds six taps on each side at a stride of max(σ/3, 0.5) px
     * with Gaussian weights, normalised by their sum. With σ = 3 the stride is 1 px, and the outer
     * tap weight is e^−2 ≈ 0.135. width and height also set uTexel, so they must match the source
     * size; width 1000 gives a step of 0.001.
     */
    fun applyBlur(
        sourceTexture: Int,
        dirX: Float,
        targetTexture: Int,
        dirY: Float,
        width: Int,
        sigma: Float,
        height: Int,
    ) {
        beginPass(blurProgram, targetTexture, width, height)
        bindTextureUniform(blurProgram, "uSource", sourceTexture, 0)
        GLES20.glUniform2f(
            GLES20.glGetUniformLocation(blurProgram, "uTexel"),
            1.0f / width,
            1.0f / height,
        )
        GLES20.glUniform2f(
            GLES20.glGetUniformLocation(blurProgram, "uDirection"),
            dirX,
            dirY,
        )
        GLES20.glUniform1f(GLES20.glGetUniformLocation(blurProgram, "uSigma"), sigma)
        drawQuad(blurProgram)
    }

    /**
     * Screen-blends the glow over the base at a fixed opacity of 0.2: base 0.5 with glow 1.0 gives
     * 1 − 0.5 × (1 − 0.2) = 0.6.
     */
    fun applyGlow(
        baseTexture: Int,
        glowTexture: Int,
        targetTexture: Int,
        width: Int,
        height: Int,
    ) {
        beginPass(glowProgram, targetTexture, width, height)
        bindTextureUniform(glowProgram, "uBase", baseTexture, 0)
        bindTextureUniform(glowProgram, "uGlow", glowTexture, 1)
        // glowOpacity = 0.2
        GLES20.glUniform1f(
            GLES20.glGetUniformLocation(glowProgram, "uGlowOpacity"),
            0.2f.coerceIn(0.0f, 1.0f),
        )
        drawQuad(glowProgram)
    }

    /**
     * Soft-light blend of grain over source at opacity 1, so the output is the full soft-light
     * result. A grain value of 0.5 leaves the base unchanged, because both branches then add zero.
     */
    fun applyGrain(
        sourceTexture: Int,
        grainTexture: Int,
        targetTexture: Int,
        width: Int,
        height: Int,
    ) {
        beginPass(grainProgram, targetTexture, width, height)
        bindTextureUniform(grainProgram, "uSource", sourceTexture, 0)
        bindTextureUniform(grainProgram, "uGrain", grainTexture, 1)
        GLES20.glUniform2f(
            GLES20.glGetUniformLocation(grainProgram, "uTexSize"),
            width.toFloat(),
            height.toFloat(),
        )
        GLES20.glUniform1f(GLES20.glGetUniformLocation(grainProgram, "uGrainOpacity"), 1.0f)
        drawQuad(grainProgram)
    }
}
