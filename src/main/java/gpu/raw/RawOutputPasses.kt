/*
 * Draws the output passes for RAW rendering on OpenGL ES 3.0: a quarter-turn rotation shader and a
 * one-axis Lanczos-3 resampler that can also rotate while it scales. createPrograms must run
 * first, since it compiles both programs and creates the framebuffer that beginPass attaches each
 * output texture to; each pass then goes beginPass, uniform setup, drawQuad. Because the resampler
 * filters one axis at a time, resizing both dimensions takes two applyResample calls, each writing
 * its own output texture. release deletes what createPrograms made.
 */
package gpu.raw

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.FloatBuffer

class RawOutputPasses {
    /**
     * Same four clip-space corners in triangle-strip order as FujiRPasses; 32 bytes is 4 vertices
     * of 2 floats.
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
    /**
     * Public so callers can draw with it through beginPass and drawQuad; its shader divides
     * gl_FragCoord by uTargetSize, so that uniform must be set to the output size after beginPass.
     */
    var rotateProgram: Int = 0
    private var resampleProgram: Int = 0
    private var framebuffer: Int = 0

    /**
     * Rewinds both buffers after put moved them to the end, so the attribute pointers start at the
     * first vertex.
     */
    init {
        positionBuffer.position(0)
        texCoordBuffer.position(0)
    }

    /**
     * Compiles both programs and generates the framebuffer; call once with a GL context current
     * before any pass. The rotate shader maps output coordinate (u, v) to source (1 - v, u): the
     * output's bottom-left corner reads the source's bottom-right and its top-left reads the
     * source's bottom-left, a quarter turn.
     */
    fun createPrograms() {
        rotateProgram = createProgram(
            """
            #version 300 es
            precision highp float;
            uniform sampler2D uSource;
            uniform vec2 uTargetSize;
            in vec2 vTexCoord;
            out vec4 fragColor;

            void main() {
                vec2 outputCoordinate = gl_FragCoord.xy / uTargetSize;
                fragColor = texture(uSource, vec2(1.0 - outputCoordinate.y, outputCoordinate.x));
            }

            """.trimIndent(),
        )
        // Worked case, horizontal with uSourceOrigin 0, uSourceLength 4000 and target 1000: output
        // pixel 0 maps to 0 + 0.5 * 4 - 0.5 = 1.5 and downsampleScale is 0.25, so the kernel
        // widens to 12 source pixels per side, yet only offsets -8..8 are sampled and the sum is
        // renormalized by weightSum. Upscaling keeps the scale at 1, so only taps within 3 pixels
        // carry weight. With uRotateCounterClockwise90 in a horizontal pass, output row y reads
        // source column uSourceSize.x - y and steps along source rows.
        resampleProgram = createProgram(
            """
            #version 300 es
            precision highp float;
            uniform sampler2D uSource;
            uniform vec2 uSourceSize;
            uniform vec2 uTargetSize;
            uniform vec2 uDirection;
            uniform float uSourceOrigin;
            uniform float uSourceLength;
            uniform bool uRotateCounterClockwise90;
            in vec2 vTexCoord;
            out vec4 fragColor;

            const float PI = 3.14159265358979323846;

            float sinc(float value) {
                if (abs(value) < 0.000001) {
                    return 1.0;
                }
                float angle = PI * value;
                return sin(angle) / angle;
            }

            float lanczos3(float value) {
                float distance = abs(value);
                if (distance >= 3.0) {
                    return 0.0;
                }
                return sinc(value) * sinc(value / 3.0);
            }

            void main() {
                bool horizontal = uDirection.x > 0.5;
                float targetPosition = horizontal ? gl_FragCoord.x - 0.5 : gl_FragCoord.y - 0.5;
                float targetLength = horizontal ? uTargetSize.x : uTargetSize.y;
                float sourcePosition = uSourceOrigin
                    + ((targetPosition + 0.5) * uSourceLength / targetLength) - 0.5;
                float downsampleScale = min(1.0, targetLength / uSourceLength);
                float base = floor(sourcePosition);
                vec4 sum = vec4(0.0);
                float weightSum = 0.0;

                for (int offset = -8; offset <= 8; ++offset) {
                    float samplePosition = base + float(offset);
                    float weight = lanczos3((sourcePosition - samplePosition) * downsampleScale)
                        * downsampleScale;
                    vec2 pixel;
                    if (horizontal && uRotateCounterClockwise90) {
                        pixel = vec2(uSourceSize.x - gl_FragCoord.y, samplePosition + 0.5);
                    } else {
                        pixel = horizontal
                            ? vec2(samplePosition + 0.5, gl_FragCoord.y)
                            : vec2(gl_FragCoord.x, samplePosition + 0.5);
                    }
                    vec2 coordinate = pixel / uSourceSize;
                    sum += texture(uSource, coordinate) * weight;
                    weightSum += weight;
                }
                fragColor = sum / max(weightSum, 0.000001);
            }

            """.trimIndent(),
        )
        // glGenFramebuffers writes the new handle into values[0]; beginPass reuses this one
        // framebuffer for every pass.
        val values = IntArray(1)
        GLES20.glGenFramebuffers(1, values, 0)
        framebuffer = values[0]
    }

    /**
     * Same setup as FujiRPasses.beginPass: attach output level 0, require completeness, set the
     * viewport, clear to opaque black and use program; uniforms must be set after this call.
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
            "RAW output FBO incomplete: 0x${status.toString(16)}"
        }
        GLES20.glViewport(0, 0, width, height)
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glUseProgram(program)
    }

    /**
     * aPosition is required and its absence throws IllegalArgumentException, but aTexCoord is
     * optional: neither fragment shader here reads vTexCoord, so the linker may drop it and report
     * -1. The arrays are disabled after the draw so their enabled state does not carry into later
     * draws, and the default framebuffer is rebound.
     */
    fun drawQuad(program: Int) {
        val position = GLES20.glGetAttribLocation(program, "aPosition")
        require(position >= 0) { "RAW output shader is missing aPosition" }
        GLES20.glEnableVertexAttribArray(position)
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, positionBuffer)
        val texCoord = GLES20.glGetAttribLocation(program, "aTexCoord")
        if (texCoord >= 0) {
            GLES20.glEnableVertexAttribArray(texCoord)
            GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer)
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(position)
        if (texCoord >= 0) {
            GLES20.glDisableVertexAttribArray(texCoord)
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }

    /**
     * Resamples one axis of source into output. sourceOrigin and sourceLength pick the source
     * span, in pixels along that axis, stretched over the output's width or height; origin 100,
     * length 2000 and a 1000-pixel target put output pixel 0 at source 100.5. The other axis is
     * read unscaled through gl_FragCoord, so those sizes should agree; under rotation the output
     * height pairs with the source width.
     */
    fun applyResample(
        source: Int,
        output: Int,
        sourceWidth: Int,
        sourceHeight: Int,
        outputWidth: Int,
        outputHeight: Int,
        horizontal: Boolean,
        sourceOrigin: Float,
        sourceLength: Float,
        rotateCounterClockwise90: Boolean,
    ) {
        beginPass(resampleProgram, output, outputWidth, outputHeight)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, source)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(resampleProgram, "uSource"), 0)
        GLES20.glUniform2f(
            GLES20.glGetUniformLocation(resampleProgram, "uSourceSize"),
            sourceWidth.toFloat(),
            sourceHeight.toFloat(),
        )
        GLES20.glUniform2f(
            GLES20.glGetUniformLocation(resampleProgram, "uTargetSize"),
            outputWidth.toFloat(),
            outputHeight.toFloat(),
        )
        // The shader reads only the x component (x > 0.5 means horizontal); the rotate flag takes
        // effect only in horizontal passes.
        GLES20.glUniform2f(
            GLES20.glGetUniformLocation(resampleProgram, "uDirection"),
            if (horizontal) 1f else 0f,
            if (horizontal) 0f else 1f,
        )
        GLES20.glUniform1f(GLES20.glGetUniformLocation(resampleProgram, "uSourceOrigin"), sourceOrigin)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(resampleProgram, "uSourceLength"), sourceLength)
        GLES20.glUniform1i(
            GLES20.glGetUniformLocation(resampleProgram, "uRotateCounterClockwise90"),
            if (rotateCounterClockwise90) 1 else 0,
        )
        drawQuad(resampleProgram)
    }

    /**
     * Deletes nonzero programs and the framebuffer, then zeroes the handles so a repeated release
     * does nothing; createPrograms is needed again before further passes.
     */
    fun release() {
        intArrayOf(rotateProgram, resampleProgram).filter { it != 0 }.forEach(GLES20::glDeleteProgram)
        rotateProgram = 0
        resampleProgram = 0
        if (framebuffer != 0) {
            GLES20.glDeleteFramebuffers(1, intArrayOf(framebuffer), 0)
            framebuffer = 0
        }
    }

    companion object {
        /**
         * Same compile, link and cleanup sequence as FujiRPasses.createProgram, with RAW output in
         * the error messages; private, so only createPrograms builds programs here.
         */
        private fun createProgram(fragmentShader: String): Int {
            val vertex = compileShader(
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
            GLES20.glAttachShader(program, vertex)
            GLES20.glAttachShader(program, fragment)
            GLES20.glLinkProgram(program)
            val status = IntArray(1)
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
            if (status[0] == 0) {
                val log = GLES20.glGetProgramInfoLog(program)
                GLES20.glDeleteProgram(program)
                GLES20.glDeleteShader(vertex)
                GLES20.glDeleteShader(fragment)
                throw RuntimeException("RAW output program link failed: $log")
            }
            GLES20.glDeleteShader(vertex)
            GLES20.glDeleteShader(fragment)
            return program
        }

        /**
         * Compiles one shader of the given type, deleting it and throwing RuntimeException with
         * the info log on failure.
         */
        private fun compileShader(type: Int, source: String): Int {
            val shader = GLES20.glCreateShader(type)
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            val status = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
            if (status[0] == 0) {
                val log = GLES20.glGetShaderInfoLog(shader)
                GLES20.glDeleteShader(shader)
                throw RuntimeException("RAW output shader compile failed (type=$type): $log")
            }
            return shader
        }
    }
}
