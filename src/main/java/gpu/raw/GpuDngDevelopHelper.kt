/*
 * GL helpers that the GPU RAW and filter passes call to allocate, fill, read back and free
 * textures, plus a CPU soft-light composite. The create functions leave their texture target
 * unbound on return, so callers must bind before use. Readback goes through a framebuffer that the
 * function creates and deletes itself. applyLut ties the pieces together: it uploads, renders and
 * reads back on the renderer's executor, and deletes every texture it made.
 */
package gpu.raw

import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLUtils
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Texture creation, upload, readback and deletion shared by the GPU RAW passes. Every call needs a
 * current GL context on the calling thread.
 */
object GpuDngDevelopHelper {

    /**
     * Allocates storage without pixels, so the contents stay undefined until something renders
     * into the texture; this is why createRgba16fTexture may clear it. Edges clamp, so sampling
     * past the border repeats the edge texel.
     */
    private fun createTexture(internalFormat: Int, width: Int, height: Int, format: Int, type: Int, filter: Int): Int {
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0])
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, null)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        return ids[0]
    }

    /**
     * A linear-filtered RGBA16F texture. With [withFramebuffer] it is attached once to a temporary
     * framebuffer and cleared to transparent black, so it starts with defined contents.
     */
    @JvmStatic
    fun createRgba16fTexture(width: Int, height: Int, withFramebuffer: Boolean): Int {
        val texture = createTexture(GLES30.GL_RGBA16F, width, height, GLES20.GL_RGBA, GLES30.GL_HALF_FLOAT, GLES20.GL_LINEAR)
        if (withFramebuffer) {
            val fbo = IntArray(1)
            GLES20.glGenFramebuffers(1, fbo, 0)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0])
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0)
            // The clear leaves the viewport at this texture's size and the clear colour at zero,
            // so a caller that draws afterwards must set its own viewport.
            GLES20.glViewport(0, 0, width, height)
            GLES20.glClearColor(0f, 0f, 0f, 0f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            // Only the framebuffer object is deleted; the texture keeps its cleared contents and
            // stays owned by the caller.
            GLES20.glDeleteFramebuffers(1, fbo, 0)
        }
        return texture
    }

    @JvmStatic
    fun createRgba8Texture(width: Int, height: Int): Int =
        createTexture(GLES20.GL_RGBA, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, GLES20.GL_LINEAR)

    @JvmStatic
    fun createR8Texture(width: Int, height: Int): Int =
        createTexture(GLES30.GL_R8, width, height, GLES30.GL_RED, GLES20.GL_UNSIGNED_BYTE, GLES20.GL_LINEAR)

    /** Integer textures cannot be filtered, so this one samples nearest. */
    @JvmStatic
    fun createNearestUintTexture(width: Int, height: Int): Int =
        createTexture(GLES30.GL_R32UI, width, height, GLES30.GL_RED_INTEGER, GLES20.GL_UNSIGNED_INT, GLES20.GL_NEAREST)

    /** Uploads an 8-bit bitmap; [linear] picks linear rather than nearest filtering. */
    @JvmStatic
    fun createTextureFromBitmap(bitmap: Bitmap, linear: Boolean): Int {
        val filter = if (linear) GLES20.GL_LINEAR else GLES20.GL_NEAREST
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0])
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        // GLUtils picks the format and type from the bitmap's config, so the GPU copy matches its
        // pixel layout.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        return ids[0]
    }

    /** Uploads the bitmap's half-float pixels; other configs are converted to RGBA_F16 first. */
    @JvmStatic
    fun uploadRgba16fBitmap(bitmap: Bitmap): Int {
        // A converted copy is owned here and recycled in finally, while a bitmap already in
        // RGBA_F16 is used as-is and left to the caller.
        val source = if (bitmap.config == Bitmap.Config.RGBA_F16) bitmap else bitmap.copy(Bitmap.Config.RGBA_F16, false)
        try {
            // Uses eight bytes per pixel for four half-float channels; a 100 × 50 bitmap needs
            // 40,000 bytes.
            val buffer = ByteBuffer.allocateDirect(source.width * source.height * 8).order(ByteOrder.nativeOrder())
            // copyPixelsToBuffer advances the position, so the buffer is rewound before GL reads
            // it. The cast to Buffer calls position through the base class, which avoids the
            // covariant ByteBuffer override that older runtimes lack.
            source.copyPixelsToBuffer(buffer)
            (buffer as Buffer).position(0)
            val texture = createRgba16fTexture(source.width, source.height, false)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, source.width, source.height, GLES20.GL_RGBA, GLES30.GL_HALF_FLOAT, buffer)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
            return texture
        } finally {
            if (source !== bitmap) source.recycle()
        }
    }

    /** A linear-filtered 3D texture of size³ RGB floats. */
    @JvmStatic
    fun create3dLutTexture(cube: FloatArray, size: Int): Int {
        // A 33-point cube needs 33 × 33 × 33 × 3 = 107,811 floats; any other length throws
        // IllegalArgumentException before GL is touched.
        require(cube.size == size * size * size * 3) { "LUT must contain size³ RGB floats" }
        // Uses four bytes per float. The put advances the position, so the buffer is rewound
        // before the upload.
        val buffer = ByteBuffer.allocateDirect(cube.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(cube)
        (buffer as Buffer).position(0)
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        GLES20.glBindTexture(GLES30.GL_TEXTURE_3D, ids[0])
        GLES20.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES30.GL_TEXTURE_WRAP_R, GLES20.GL_CLAMP_TO_EDGE)
        GLES30.glTexImage3D(GLES30.GL_TEXTURE_3D, 0, GLES30.GL_RGB16F, size, size, size, 0, GLES20.GL_RGB, GLES20.GL_FLOAT, buffer)
        GLES20.glBindTexture(GLES30.GL_TEXTURE_3D, 0)
        return ids[0]
    }

    /** Zero means no texture, so it is skipped. */
    @JvmStatic
    fun deleteTexture(texture: Int) {
        // Lets applyLut's finally pass every handle here, including those still 0 because an
        // earlier step threw.
        if (texture != 0) GLES20.glDeleteTextures(1, intArrayOf(texture), 0)
    }

    /** Reads RGBA8 pixels from the bound framebuffer into a direct buffer rewound to 0. */
    @JvmStatic
    fun readPixelsBuffer(width: Int, height: Int): ByteBuffer {
        val buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder())
        // Pack alignment 1 keeps the rows tightly packed, matching the width × height × 4 byte
        // buffer; the setting stays on the context afterwards.
        GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1)
        // Reads from whatever framebuffer is bound when called, so applyLut attaches its target
        // texture to one first.
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer)
        (buffer as Buffer).position(0)
        return buffer
    }

    /** Reads an RGBA16F texture back into an RGBA_F16 bitmap tagged with [colorSpace]. */
    @JvmStatic
    fun readRgba16fFramebuffer(texture: Int, width: Int, height: Int, colorSpace: ColorSpace): Bitmap {
        val fbo = IntArray(1)
        GLES20.glGenFramebuffers(1, fbo, 0)
        try {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0])
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0)
            // Uses eight bytes per pixel for four half floats, so the buffer matches the RGBA_F16
            // bitmap's rows exactly.
            val buffer = ByteBuffer.allocateDirect(width * height * 8).order(ByteOrder.nativeOrder())
            GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1)
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES30.GL_HALF_FLOAT, buffer)
            (buffer as Buffer).position(0)
            // The colour space only tags the bitmap; no conversion is applied to the values read
            // back.
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGBA_F16, true, colorSpace)
            bitmap.copyPixelsFromBuffer(buffer)
            return bitmap
        } finally {
            // Runs even when a step throws: it restores the default framebuffer and deletes the
            // temporary one, but does not delete the texture itself.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            GLES20.glDeleteFramebuffers(1, fbo, 0)
        }
    }

    /**
     * Soft-lights [overlay], stretched to the source size, onto a copy of [source] and mixes the
     * result with the source at [alpha].
     */
    @JvmStatic
    fun compositeOverlay(source: Bitmap, overlay: Bitmap, alpha: Float): Bitmap {
        val width = source.width
        val height = source.height
        val base = IntArray(width * height)
        source.getPixels(base, 0, width, 0, 0, width, height)
        // createScaledBitmap may return the overlay itself when the sizes already match, hence the
        // identity check before recycling.
        val scaled = Bitmap.createScaledBitmap(overlay, width, height, true)
        val blend = IntArray(width * height)
        scaled.getPixels(blend, 0, width, 0, 0, width, height)
        if (scaled !== overlay) scaled.recycle()
        // Blends one 0–255 channel. Overlay values up to half darken by (1 − 2co)·cb·(1 − cb);
        // higher ones lighten toward the square-root curve, or toward a cubic for cb ≤ 0.25. For
        // example, base 128, overlay 0 and alpha 1 give cb ≈ 0.502 and soft ≈ 0.502 − 0.25 =
        // 0.252, which yields 64.
        fun channel(b: Int, o: Int): Int {
            val cb = b / 255f
            val co = o / 255f
            val soft = if (co <= 0.5f) {
                cb - (1f - 2f * co) * cb * (1f - cb)
            } else {
                val curve = if (cb <= 0.25f) ((16f * cb - 12f) * cb + 4f) * cb else Math.sqrt(cb.toDouble()).toFloat()
                cb + (2f * co - 1f) * (curve - cb)
            }
            // Alpha 0 returns the base value and alpha 1 the full blend. The clamp bounds the
            // result to 0..1, and adding 0.5 before truncation rounds to nearest.
            return ((cb + (soft - cb) * alpha).coerceIn(0f, 1f) * 255f + 0.5f).toInt()
        }
        for (i in base.indices) {
            val p = base[i]
            val o = blend[i]
            // The mask -0x1000000 keeps the source's alpha byte; the overlay's alpha is never
            // read.
            base[i] = (p and -0x1000000) or
                (channel((p shr 16) and 0xFF, (o shr 16) and 0xFF) shl 16) or
                (channel((p shr 8) and 0xFF, (o shr 8) and 0xFF) shl 8) or
                channel(p and 0xFF, o and 0xFF)
        }
        return Bitmap.createBitmap(base, width, height, Bitmap.Config.ARGB_8888)
    }

    /**
     * Grades [source] with a size³ RGB cube through the normal-filter LUT pass, on that renderer's
     * own GL thread, and returns a new ARGB_8888 bitmap.
     */
    @JvmStatic
    fun applyLut(source: Bitmap, cube: FloatArray, cubeSize: Int): Bitmap =
        BitmapTextureCache.executor.submit<Bitmap> {
            // Runs on BitmapTextureCache's executor, the renderer's own GL thread. The caller
            // blocks on get(), and a failure surfaces wrapped in ExecutionException.
            BitmapTextureCache.initRenderer()
            val renderer = BitmapTextureCache.renderer
                ?: throw IllegalStateException("NormalFilterPipelineRenderer not initialized")
            val width = source.width
            val height = source.height
            // Handles start at 0, so finally can pass every one to deleteTexture, which skips
            // those never created.
            var sourceTexture = 0
            var lutTexture = 0
            var targetTexture = 0
            val fbo = IntArray(1)
            try {
                sourceTexture = createTextureFromBitmap(source, true)
                lutTexture = create3dLutTexture(cube, cubeSize)
                targetTexture = createRgba8Texture(width, height)
                renderer.applyLut(sourceTexture, lutTexture, targetTexture, width, height, cubeSize)
                // readPixelsBuffer reads the bound framebuffer, so the target texture is attached
                // to a temporary one first.
                GLES20.glGenFramebuffers(1, fbo, 0)
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0])
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, targetTexture, 0)
                val pixels = readPixelsBuffer(width, height)
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { copyPixelsFromBuffer(pixels) }
            } finally {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
                // fbo[0] is still 0 when an earlier step threw, so only a framebuffer that was
                // actually generated gets deleted.
                if (fbo[0] != 0) GLES20.glDeleteFramebuffers(1, fbo, 0)
                deleteTexture(sourceTexture)
                deleteTexture(targetTexture)
                deleteTexture(lutTexture)
            }
        }.get()
}

/** A native-order FloatBuffer view of this byte buffer. */
internal fun ByteBuffer.toNativeFloatBuffer(): java.nio.FloatBuffer = order(ByteOrder.nativeOrder()).asFloatBuffer()
