/*
 * Draws full-screen passes into a caller-chosen texture through one framebuffer whose name is
 * assigned from outside. Each pass calls beginPass to attach the target, check completeness, set
 * the viewport, clear and select a program, then sets uniforms and calls drawQuad, which feeds two
 * client-side vertex arrays, draws a four-vertex strip and unbinds the framebuffer. renderLut and
 * renderVignette are the two prebuilt passes; the companion compiles and links programs that share
 * one fixed vertex shader.
 */
package gpu.raw

import android.opengl.GLES20
import android.opengl.GLES30
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min

/**
 * STREET_R 全屏渲染 pass（3D LUT、暗角），经共享 FBO 输出到目标纹理。
 */
internal class GlPassRenderer {
    /**
     * All four names stay 0 until assigned after construction, so beginPass and the render methods
     * depend on that setup having run first.
     */
    var program = 0
    var vignetteProgram = 0
    @JvmField
    var passthroughProgram = 0
    var framebuffer = 0
    /**
     * Clip-space corners in strip order top-left, bottom-left, top-right, bottom-right, so four
     * vertices cover the whole viewport.
     */
    val positionBuffer =
        ByteBuffer.allocateDirect(8 * Float.SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
            put(floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f))
        }
    /**
     * UVs paired with those corners; the vertex shader flips y, so the top-left corner ends up
     * sampling v = 1.
     */
    val texCoordBuffer =
        ByteBuffer.allocateDirect(8 * Float.SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
            put(floatArrayOf(0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f))
        }
    /**
     * put() leaves each buffer's position at 8; rewinding to 0 makes glVertexAttribPointer read
     * from the first float instead of past the end.
     */
    init {
        positionBuffer.position(0)
        texCoordBuffer.position(0)
    }

    fun beginPass(
        program: Int,
        targetTexture: Int,
        width: Int,
        height: Int,
    ) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer)
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER,
            GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D,
            targetTexture,
            0,
        )
        // An incomplete framebuffer, for example one whose attached texture has no storage, makes
        // require throw IllegalArgumentException before anything is drawn.
        val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
        require(status == GLES20.GL_FRAMEBUFFER_COMPLETE) {
            "FBO incomplete: 0x${status.toString(16)}"
        }
        GLES20.glViewport(0, 0, width, height)
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glUseProgram(program)
    }

    fun drawQuad(program: Int) {
        val positionLocation = GLES20.glGetAttribLocation(program, "aPosition")
        // A shader that does not use aTexCoord can lack it, so only aPosition is mandatory.
        require(positionLocation >= 0) { "STREET_R shader is missing aPosition" }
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
        if (texCoordLocation >= 0) {
            GLES20.glEnableVertexAttribArray(texCoordLocation)
            GLES20.glVertexAttribPointer(
                texCoordLocation,
                2,
                GLES20.GL_FLOAT,
                false,
                0,
                texCoordBuffer,
            )
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(positionLocation)
        if (texCoordLocation >= 0) {
            GLES20.glDisableVertexAttribArray(texCoordLocation)
        }
        // Leaves the default framebuffer bound, so a caller that reads the target afterwards has
        // to bind a framebuffer again.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }

    fun renderLut(
        sourceTexture: Int,
        lutTexture: Int,
        recoveryEnabled: Boolean,
        targetTexture: Int,
        width: Int,
        height: Int,
        lutDimension: Int,
    ) {
        beginPass(program, targetTexture, width, height)
        bindSourceTexture(program, sourceTexture)
        // The LUT goes on unit 1 next to the source on unit 0; binding GL_TEXTURE_3D needs an ES
        // 3.0 context.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES30.GL_TEXTURE_3D, lutTexture)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uLut"), 1)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uLutDim"), lutDimension.toFloat())
        GLES20.glUniform1i(
            GLES20.glGetUniformLocation(program, "uHighlightMagentaRecoveryEnabled"),
            if (recoveryEnabled) 1 else 0,
        )
        drawQuad(program)
    }

    fun renderVignette(sourceTexture: Int, targetTexture: Int, width: Int, height: Int) {
        beginPass(vignetteProgram, targetTexture, width, height)
        bindSourceTexture(vignetteProgram, sourceTexture)
        // Dividing by the shorter side makes the shader radius 1 one half-shorter-side from the
        // center: 4000x3000 gives uAspectScale (1.333, 1.0), so r = 1 at the middle of the top and
        // bottom edges.
        val halfExtent = min(width, height).toFloat()
        GLES20.glUniform2f(
            GLES20.glGetUniformLocation(vignetteProgram, "uAspectScale"),
            width.toFloat() / halfExtent,
            height.toFloat() / halfExtent,
        )
        // Scales how far the fitted falloff departs from 1; the shader computes factor = 1 + 0.4 *
        // (fitted - 1).
        GLES20.glUniform1f(
            GLES20.glGetUniformLocation(vignetteProgram, "uResponseScale"),
            0.4f,
        )
        drawQuad(vignetteProgram)
    }

    companion object {
        @JvmStatic
        fun bindSourceTexture(program: Int, texture: Int) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uSource"), 0)
        }

        /**
         * Every program gets the same vertex shader with aPosition at location 0 and aTexCoord at
         * 1; on a failed link the program and both shaders are deleted before throwing.
         */
        fun createProgram(fragmentSource: String): Int {
            val vertexShader =
                compileShader(
                    GLES20.GL_VERTEX_SHADER,
                    "#version 300 es\nlayout(location = 0) in vec4 aPosition;\nlayout(location = 1) in vec2 aTexCoord;\nout vec2 vTexCoord;\nvoid main() {\n    gl_Position = aPosition;\n    vTexCoord = vec2(aTexCoord.x, 1.0 - aTexCoord.y);\n}\n",
                )
            val fragmentShader =
                compileShader(
                    GLES20.GL_FRAGMENT_SHADER,
                    fragmentSource,
                )
            val program = GLES20.glCreateProgram()
            GLES20.glAttachShader(program, vertexShader)
            GLES20.glAttachShader(program, fragmentShader)
            GLES20.glLinkProgram(program)
            val linkStatus = IntArray(1)
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0)
            if (linkStatus[0] == 0) {
                val log = GLES20.glGetProgramInfoLog(program)
                GLES20.glDeleteProgram(program)
                GLES20.glDeleteShader(vertexShader)
                GLES20.glDeleteShader(fragmentShader)
                throw RuntimeException("STREET_R program link failed: $log")
            }
            // Linked shaders can be deleted; GL keeps them alive while attached and frees them
            // along with the program.
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)
            return program
        }

        fun compileShader(type: Int, source: String): Int {
            val shader = GLES20.glCreateShader(type)
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            val status = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
            if (status[0] == 0) {
                val log = GLES20.glGetShaderInfoLog(shader)
                GLES20.glDeleteShader(shader)
                throw RuntimeException("STREET_R shader compile failed (type=$type): $log")
            }
            return shader
        }
    }
}
