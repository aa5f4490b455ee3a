/*
 * Sets up shared GPU state once and caches textures for reuse. initRenderer creates an EGL
 * pipeline, links a set of fragment programs onto one NormalFilter holder, allocates a framebuffer
 * name, and only then publishes them through gpuPipeline, renderer and the initialized flag.
 * getOverlayTexture and getLutTexture upload bitmaps and LUT data as GL textures and reuse keyed
 * uploads from two maps; overlay uploads are counted in cacheBytes and evicted least-recently-used
 * by trimCache. scaleToFill and cropAndScale draw on the CPU with Canvas, while resizeBitmap hands
 * a ReadbackTask to the single-thread executor and waits for it. Every GL call here needs a GL
 * context current on the calling thread.
 */
package gpu.raw

import ai.ellalin.lumaq.diagnostics.DiagnosticThreadFactory
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.opengl.GLES20.GL_CLAMP_TO_EDGE
import android.opengl.GLES20.GL_LINEAR
import android.opengl.GLES20.GL_TEXTURE_2D
import android.opengl.GLES20.GL_TEXTURE_MAG_FILTER
import android.opengl.GLES20.GL_TEXTURE_MIN_FILTER
import android.opengl.GLES20.GL_TEXTURE_WRAP_S
import android.opengl.GLES20.GL_TEXTURE_WRAP_T
import android.opengl.GLES20.glBindTexture
import android.opengl.GLES20.glDeleteTextures
import android.opengl.GLES20.glGenFramebuffers
import android.opengl.GLES20.glGenTextures
import android.opengl.GLES20.glTexParameteri
import android.opengl.GLUtils
import app.devicemodel.RelightSyncHelper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * Shared GPU programs, overlay and LUT texture caches, and bitmap scaling helpers.
 */
internal object BitmapTextureCache {
    /**
     * Limit for the summed byte estimates of textureEntries only, that is 134,217,728 bytes; LUT
     * textures in lutHandles are not counted against it.
     */
    private const val MAX_CACHE_SIZE_BYTES = 128L * 1024 * 1024 // 128 MB
    /**
     * With one worker thread, submitted tasks run one at a time in submission order.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor(DiagnosticThreadFactory(13))

    /**
     * Returns a bitmap of targetW by targetH produced by ReadbackTask, and blocks the caller until
     * that task finishes.
     */
    fun resizeBitmap(source: Bitmap, targetW: Int, targetH: Int): Bitmap {
        // Zero or negative sizes fail here with IllegalArgumentException before any work reaches
        // the executor.
        require(targetW > 0 && targetH > 0) { "target size must be positive" }

        // Future.get waits for the result and rethrows a failure inside the task as
        // ExecutionException. Calling this from the executor's own thread would wait on itself,
        // because the single worker is busy running the caller.
        return executor.submit(ReadbackTask(source, targetW, targetH)).get()
    }

    /**
     * Center-crops to cover: the overlay is scaled uniformly until it fills both dimensions,
     * centered, and whatever spills past the edges is cut off. Returns a new ARGB_8888 bitmap and
     * leaves the overlay untouched.
     */
    fun scaleToFill(overlay: Bitmap, width: Int, height: Int, flip: Boolean): Bitmap {
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        val sw = overlay.width.toFloat()
        val sh = overlay.height.toFloat()
        val w = width.toFloat()
        val h = height.toFloat()

        // The larger ratio makes sure no edge is left empty. For example, a 400x200 overlay into
        // 100x100 gives max(0.25, 0.5) = 0.5, so it is drawn at 200x100.
        val scale = maxOf(w / sw, h / sh)

        val dw = sw * scale
        val dh = sh * scale
        // The offsets center the scaled image and go negative on the overflowing axis. In the
        // 400x200 example, dx = (100 - 200) / 2 = -50, so 50 px are clipped on each side and dy =
        // 0.
        val dx = (w - dw) * 0.5f
        val dy = (h - dh) * 0.5f

        val dst = RectF(dx, dy, dx + dw, dy + dh)

        Canvas(result).apply {
            // The vertical flip mirrors about the horizontal center line of the output, so the
            // centered placement stays in place while the image turns upside down.
            if (flip) {
                save()
                scale(1f, -1f, w * 0.5f, h * 0.5f)
            }

            // A null source rect draws the whole overlay. The filter flag gives bilinear sampling
            // while scaling.
            drawBitmap(overlay, null, dst, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))

            // The restore matches the save above and only runs when a save was made, which keeps
            // the canvas save stack balanced.
            if (flip) {
                restore()
            }
        }

        return result
    }

    /**
     * Cuts cropRect out of the overlay and scales it uniformly to cover targetW by targetH. The
     * result is anchored at the top-left corner, so any excess spills past the right or bottom
     * edge and is clipped.
     */
    fun cropAndScale(overlay: Bitmap, targetW: Int, targetH: Int, cropRect: Rect): Bitmap {
        // Each edge is clamped into the overlay's bounds on its own. A rect lying partly outside
        // is shrunk to its overlap, and one lying fully outside collapses to zero width or height.
        val safeCrop = Rect(
            cropRect.left.coerceIn(0, overlay.width),
            cropRect.top.coerceIn(0, overlay.height),
            cropRect.right.coerceIn(0, overlay.width),
            cropRect.bottom.coerceIn(0, overlay.height)
        )

        val cropW = safeCrop.width().toFloat()
        val cropH = safeCrop.height().toFloat()
        // Covering scale, so the crop fills both target dimensions. For example, a 300x200 crop
        // into 150x150 gives max(0.5, 0.75) = 0.75, which draws it at 225x150 and clips 75 px on
        // the right. A zero-width or zero-height crop makes the float division infinite.
        val scale = maxOf(
            targetW / cropW,
            targetH / cropH
        )

        val dst = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888)

        // The destination starts at the origin rather than being centered, unlike scaleToFill.
        val dest = RectF(
            0f,
            0f,
            cropW * scale,
            cropH * scale
        )

        Canvas(dst).drawBitmap(
            overlay,
            safeCrop,
            dest,
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        )

        return dst
    }

    /**
     * Set to true only at the end of initRenderer, after the pipeline, programs and framebuffer
     * exist. A caller that sees true can therefore use gpuPipeline and renderer.
     */
    val initialized = AtomicBoolean(false)
    /**
     * Assigned once by initRenderer. It holds the pipeline whose EGL setup and makeCurrent ran
     * before the shaders were linked.
     */
    var gpuPipeline: RelightSyncHelper? = null
    /**
     * Exposed as a plain field so JVM callers read it directly. It stays null until initRenderer
     * completes.
     */
    @JvmField
    var renderer: NormalFilter? = null
    /**
     * Running total of CachedTexture2D.bytes over textureEntries. getOverlayTexture adds to it and
     * trimCache subtracts from it, so both must change together with the map.
     */
    var cacheBytes = 0
    /**
     * Maps "lutKey@lutSize" to a 3D texture name. Entries are only added here, and trimCache never
     * visits this map.
     */
    val lutHandles = LinkedHashMap<String, Int>()

    // Access-ordered so that trimming evicts the least recently used overlay textures first.
    val textureEntries = LinkedHashMap<String, CachedTexture2D>(16, 0.75f, true)

    /**
     * Returns at once on later calls. The first call builds every program and the framebuffer and
     * leaves the new pipeline current on the calling thread.
     */
    @JvmStatic
    fun initRenderer() {
        if (initialized.get()) return

        val pipeline = RelightSyncHelper(8)
        // EGL setup and makeCurrent come before any linkProgram call, because GL program and
        // framebuffer creation need a current context.
        RelightSyncHelper.setUpEgl(pipeline)
        pipeline.makeCurrent()
        val shaders = NormalFilter()
        // Vignette: r is the distance from the center in normalized [-1, 1] coordinates, stretched
        // by uAspectScale, and the gain is a quartic polynomial in r. At the center r = 0, so the
        // gain is uC0; at a corner with scale (1, 1), r is about 1.414. The result is clamped to
        // [0, 1] and the source alpha is kept.
        shaders.vignetteProgram = NormalFilter.linkProgram("""
            #version 300 es
            precision highp float;
            uniform sampler2D uSource;
            uniform vec2 uAspectScale;
            uniform float uC0;
            uniform float uC1;
            uniform float uC2;
            uniform float uC3;
            uniform float uC4;
            in vec2 vTexCoord;
            out vec4 fragColor;

            void main() {
                vec4 src = texture(uSource, vTexCoord);
                float r = length((vTexCoord - 0.5) * 2.0 * uAspectScale);
                float r2 = r * r;
                float r3 = r2 * r;
                float r4 = r2 * r2;
                float factor = uC0 + uC1 * r + uC2 * r2 + uC3 * r3 + uC4 * r4;
                fragColor = vec4(clamp(src.rgb * factor, 0.0, 1.0), src.a);
            }
        """.trimIndent())

        // One-direction Gaussian pass with 13 taps: the center plus 6 on each side along
        // uDirection, spaced sigma/3 px apart but never less than 0.5 px. With uSigma = 6, the
        // taps fall at 2, 4, ... 12 px, and the outermost weight is exp(-144/72) ≈ 0.135. Dividing
        // by the weight sum keeps brightness, and alpha is written as 1.
        shaders.blurProgram = NormalFilter.linkProgram("""
            #version 300 es
            precision highp float;
            uniform sampler2D uSource;
            uniform vec2 uTexel;       // (1/width, 1/height)
            uniform vec2 uDirection;   // (1, 0) or (0, 1)
            uniform float uSigma;
            in vec2 vTexCoord;
            out vec4 fragColor;

            void main() {
                float sigma = max(uSigma, 0.0001);
                float twoSigmaSq = 2.0 * sigma * sigma;
                float stridePx = max(sigma / 3.0, 0.5);
                vec2 stepUv = uDirection * uTexel * stridePx;
                vec3 sum = texture(uSource, vTexCoord).rgb;
                float wsum = 1.0;
                for (int i = 1; i <= 6; i++) {
                    float fi = float(i);
                    float dx = fi * stridePx;
                    float w = exp(-(dx * dx) / twoSigmaSq);
                    sum += texture(uSource, vTexCoord + stepUv * fi).rgb * w;
                    sum += texture(uSource, vTexCoord - stepUv * fi).rgb * w;
                    wsum += w * 2.0;
                }
                fragColor = vec4(sum / wsum, 1.0);
            }
        """.trimIndent())

        // Soft light per channel. A blend value at or below 0.5 darkens, and above 0.5 it pulls
        // the base toward sqrt(base), or a cubic when base ≤ 0.25. For example, base 0.5 with
        // blend 0.25 gives 0.5 - 0.5·0.5·0.5 = 0.375, and with blend 1.0 it gives sqrt(0.5) ≈
        // 0.707.
        shaders.overlayProgram = NormalFilter.linkProgram("""
            #version 300 es
            precision highp float;
            uniform sampler2D uSource;
            uniform sampler2D uOverlay;
            in vec2 vTexCoord;
            out vec4 fragColor;

            float softLightChannel(float base, float blend) {
                if (blend <= 0.5) {
                    return base - (1.0 - 2.0 * blend) * base * (1.0 - base);
                }
                float curve;
                if (base <= 0.25) {
                    curve = ((16.0 * base - 12.0) * base + 4.0) * base;
                } else {
                    curve = sqrt(base);
                }
                return base + (2.0 * blend - 1.0) * (curve - base);
            }

            void main() {
                vec4 src = texture(uSource, vTexCoord);
                vec3 base = clamp(src.rgb, 0.0, 1.0);
                vec3 blend = clamp(texture(uOverlay, vTexCoord).rgb, 0.0, 1.0);
                fragColor = vec4(
                    softLightChannel(base.r, blend.r),
                    softLightChannel(base.g, blend.g),
                    softLightChannel(base.b, blend.b),
                    src.a
                );
            }
        """.trimIndent())

        // Screen blend in which the overlay is first scaled by uOverlayAlpha, so an alpha of 0
        // leaves the base unchanged. Base 0.5 and blend 0.5 at alpha 1 gives 1 - 0.5·0.5 = 0.75.
        // Output alpha is forced to 1.
        shaders.softOverlayProgram = NormalFilter.linkProgram("""
            #version 300 es
            precision highp float;
            uniform sampler2D uSource;
            uniform sampler2D uOverlay;
            uniform float uOverlayAlpha;
            in vec2 vTexCoord;
            out vec4 fragColor;

            void main() {
                vec3 base = clamp(texture(uSource, vTexCoord).rgb, 0.0, 1.0);
                vec3 blend = clamp(texture(uOverlay, vTexCoord).rgb, 0.0, 1.0) * clamp(uOverlayAlpha, 0.0, 1.0);
                vec3 result = 1.0 - (1.0 - base) * (1.0 - blend);
                fragColor = vec4(clamp(result, 0.0, 1.0), 1.0);
            }
        """.trimIndent())

        // Plain linear mix, overlay·a + base·(1 - a), with a clamped to [0, 1]. Output alpha is
        // forced to 1 and the source alpha is dropped.
        shaders.overlayAlphaProgram = NormalFilter.linkProgram("""
            #version 300 es
            precision highp float;
            uniform sampler2D uSource;     // = base / backgroundImage
            uniform sampler2D uOverlay;    // = inputImage with alpha=uOverlayAlpha
            uniform float uOverlayAlpha;
            in vec2 vTexCoord;
            out vec4 fragColor;

            void main() {
                vec3 base = clamp(texture(uSource, vTexCoord).rgb, 0.0, 1.0);
                vec3 blend = clamp(texture(uOverlay, vTexCoord).rgb, 0.0, 1.0);
                float a = clamp(uOverlayAlpha, 0.0, 1.0);
                vec3 result = blend * a + base * (1.0 - a);
                fragColor = vec4(clamp(result, 0.0, 1.0), 1.0);
            }
        """.trimIndent())

        // Maps a color through a 3D LUT, remapping [0, 1] onto texel centers so the extreme values
        // are not blended with the clamped border. With uLutSize 33, 0 maps to 0.5/33 ≈ 0.015 and
        // 1 maps to 32.5/33 ≈ 0.985. A size below 2 is treated as 2.
        shaders.lutProgram = NormalFilter.linkProgram("""
            #version 300 es
            precision highp float;
            precision highp sampler3D;
            uniform sampler2D uSource;
            uniform sampler3D uLut;
            uniform float uLutSize;
            in vec2 vTexCoord;
            out vec4 fragColor;

            void main() {
                vec4 src = texture(uSource, vTexCoord);
                vec3 color = clamp(src.rgb, 0.0, 1.0);
                float dim = max(uLutSize, 2.0);
                vec3 cubeCoord = color * ((dim - 1.0) / dim) + (0.5 / dim);
                vec3 mapped = texture(uLut, cubeCoord).rgb;
                fragColor = vec4(mapped, src.a);
            }
        """.trimIndent())

        // Fused order: vignette, then soft light with the overlay, then the LUT, in a single pass.
        // The LUT runs last, on the soft-lit color.
        shaders.vignetteLutProgram = NormalFilter.linkProgram("""
            #version 300 es
            precision highp float;
            precision highp sampler3D;
            uniform sampler2D uSource;
            uniform sampler2D uOverlay;
            uniform sampler3D uLut;
            uniform vec2 uAspectScale;
            uniform float uC0;
            uniform float uC1;
            uniform float uC2;
            uniform float uC3;
            uniform float uC4;
            uniform float uLutSize;
            in vec2 vTexCoord;
            out vec4 fragColor;

            float museSoftLightChannel(float base, float blend) {
                if (blend <= 0.5) {
                    return base - (1.0 - 2.0 * blend) * base * (1.0 - base);
                }
                float curve = base <= 0.25
                    ? ((16.0 * base - 12.0) * base + 4.0) * base
                    : sqrt(base);
                return base + (2.0 * blend - 1.0) * (curve - base);
            }

            void main() {
                vec4 src = texture(uSource, vTexCoord);
                float r = length((vTexCoord - 0.5) * 2.0 * uAspectScale);
                float r2 = r * r;
                float factor = uC0 + uC1 * r + uC2 * r2 + uC3 * r2 * r + uC4 * r2 * r2;
                vec3 base = clamp(src.rgb * factor, 0.0, 1.0);
                vec3 blend = clamp(texture(uOverlay, vTexCoord).rgb, 0.0, 1.0);
                vec3 softened = vec3(
                    museSoftLightChannel(base.r, blend.r),
                    museSoftLightChannel(base.g, blend.g),
                    museSoftLightChannel(base.b, blend.b)
                );
                float dim = max(uLutSize, 2.0);
                vec3 cubeCoord = clamp(softened, 0.0, 1.0) * ((dim - 1.0) / dim) + (0.5 / dim);
                fragColor = vec4(texture(uLut, cubeCoord).rgb, src.a);
            }
        """.trimIndent())

        // The same math and order as vignetteLutProgram: vignette, soft light, then LUT.
        shaders.histogramProgram = NormalFilter.linkProgram("""
            #version 300 es
            precision highp float;
            precision highp sampler3D;
            uniform sampler2D uSource;
            uniform sampler2D uOverlay;
            uniform sampler3D uLut;
            uniform vec2 uAspectScale;
            uniform float uC0;
            uniform float uC1;
            uniform float uC2;
            uniform float uC3;
            uniform float uC4;
            uniform float uLutSize;
            in vec2 vTexCoord;
            out vec4 fragColor;

            float softLightChannel(float base, float blend) {
                if (blend <= 0.5) {
                    return base - (1.0 - 2.0 * blend) * base * (1.0 - base);
                }
                float curve;
                if (base <= 0.25) {
                    curve = ((16.0 * base - 12.0) * base + 4.0) * base;
                } else {
                    curve = sqrt(base);
                }
                return base + (2.0 * blend - 1.0) * (curve - base);
            }

            void main() {
                vec4 src = texture(uSource, vTexCoord);
                float r = length((vTexCoord - 0.5) * 2.0 * uAspectScale);
                float r2 = r * r;
                float factor = uC0 + uC1 * r + uC2 * r2 + uC3 * r2 * r + uC4 * r2 * r2;
                vec3 base = clamp(src.rgb * factor, 0.0, 1.0);
                vec3 blend = clamp(texture(uOverlay, vTexCoord).rgb, 0.0, 1.0);
                vec3 softened = vec3(
                    softLightChannel(base.r, blend.r),
                    softLightChannel(base.g, blend.g),
                    softLightChannel(base.b, blend.b)
                );
                float dim = max(uLutSize, 2.0);
                vec3 cubeCoord = clamp(softened, 0.0, 1.0) * ((dim - 1.0) / dim) + (0.5 / dim);
                fragColor = vec4(texture(uLut, cubeCoord).rgb, src.a);
            }
        """.trimIndent())

        // Same inputs as the two programs above, but the order differs: vignette, then LUT, then
        // soft light. The overlay therefore blends onto the LUT-mapped color, and the LUT is not
        // applied after the blend.
        shaders.edgeProgram = NormalFilter.linkProgram("""
            #version 300 es
            precision highp float;
            precision highp sampler3D;
            uniform sampler2D uSource;
            uniform sampler2D uOverlay;
            uniform sampler3D uLut;
            uniform vec2 uAspectScale;
            uniform float uC0;
            uniform float uC1;
            uniform float uC2;
            uniform float uC3;
            uniform float uC4;
            uniform float uLutSize;
            in vec2 vTexCoord;
            out vec4 fragColor;

            float softLightChannel(float base, float blend) {
                if (blend <= 0.5) {
                    return base - (1.0 - 2.0 * blend) * base * (1.0 - base);
                }
                float curve;
                if (base <= 0.25) {
                    curve = ((16.0 * base - 12.0) * base + 4.0) * base;
                } else {
                    curve = sqrt(base);
                }
                return base + (2.0 * blend - 1.0) * (curve - base);
            }

            void main() {
                vec4 src = texture(uSource, vTexCoord);
                float r = length((vTexCoord - 0.5) * 2.0 * uAspectScale);
                float r2 = r * r;
                float factor = uC0 + uC1 * r + uC2 * r2 + uC3 * r2 * r + uC4 * r2 * r2;
                vec3 vignetted = clamp(src.rgb * factor, 0.0, 1.0);
                float dim = max(uLutSize, 2.0);
                vec3 cubeCoord = vignetted * ((dim - 1.0) / dim) + (0.5 / dim);
                vec3 base = clamp(texture(uLut, cubeCoord).rgb, 0.0, 1.0);
                vec3 blend = clamp(texture(uOverlay, vTexCoord).rgb, 0.0, 1.0);
                vec3 softened = vec3(
                    softLightChannel(base.r, blend.r),
                    softLightChannel(base.g, blend.g),
                    softLightChannel(base.b, blend.b)
                );
                fragColor = vec4(softened, src.a);
            }
        """.trimIndent())

        // Samples only the current texel and adds half of one 8-bit step to each color channel.
        // This turns a later truncating 8-bit conversion into round-to-nearest. There is no
        // neighborhood sampling.
        shaders.sharpenProgram = NormalFilter.linkProgram("""
            #version 300 es
            precision highp float;
            uniform sampler2D uSource;
            in vec2 vTexCoord;
            out vec4 fragColor;

            void main() {
                vec4 src = texture(uSource, vTexCoord);
                vec3 rounded = clamp(src.rgb + vec3(0.5 / 255.0), 0.0, 1.0);
                fragColor = vec4(rounded, clamp(src.a, 0.0, 1.0));
            }
        """.trimIndent())

        // Lanczos-3 resample with crop and scale. An output pixel maps to the source position
        // (vTexCoord·uTargetSize + uCropOrigin) / uScale. For example, target width 1000, scale
        // 0.5 and origin 0 put vTexCoord 0.5 at source x 1000. A 6x6 tap window is clamped at the
        // image borders and normalized by the summed weights, since the lobes can be negative.
        shaders.colorProgram = NormalFilter.linkProgram("""
            #version 300 es
            precision highp float;
            uniform sampler2D uSource;
            uniform vec2 uSourceSize;
            uniform vec2 uTargetSize;
            uniform vec2 uCropOrigin;
            uniform float uScale;
            in vec2 vTexCoord;
            out vec4 fragColor;

            const float PI = 3.14159265358979323846264;

            float sinc(float x) {
                float ax = abs(x);
                if (ax < 0.0001) {
                    return 1.0;
                }
                float pix = PI * ax;
                return sin(pix) / pix;
            }

            float lanczos3(float x) {
                float ax = abs(x);
                if (ax >= 3.0) {
                    return 0.0;
                }
                return sinc(ax) * sinc(ax / 3.0);
            }

            void main() {
                vec2 srcEdge = (vTexCoord * uTargetSize + uCropOrigin) / max(uScale, 0.0001);
                vec2 base = floor(srcEdge - vec2(0.5));
                vec4 sum = vec4(0.0);
                float weightSum = 0.0;
                for (int yy = -2; yy <= 3; yy++) {
                    float sy = base.y + float(yy);
                    float wy = lanczos3(srcEdge.y - (sy + 0.5));
                    float clampedY = clamp(sy, 0.0, uSourceSize.y - 1.0);
                    for (int xx = -2; xx <= 3; xx++) {
                        float sx = base.x + float(xx);
                        float wx = lanczos3(srcEdge.x - (sx + 0.5));
                        float w = wx * wy;
                        float clampedX = clamp(sx, 0.0, uSourceSize.x - 1.0);
                        vec2 uv = (vec2(clampedX, clampedY) + vec2(0.5)) / uSourceSize;
                        sum += texture(uSource, uv) * w;
                        weightSum += w;
                    }
                }
                vec4 color = sum / max(weightSum, 0.0001);
                fragColor = vec4(clamp(color.rgb, 0.0, 1.0), clamp(color.a, 0.0, 1.0));
            }
        """.trimIndent())


        // Lanczos-3 resample with no crop. Each output pixel samples its proportional position
        // vTexCoord·uSourceSize. At srcEdge.x 10.3, base is floor(9.8) = 9, so taps sx = 7..12
        // have centers 7.5..12.5 at distances 2.8 down to -2.2, all inside the 3-pixel support.
        // All four channels are clamped at the end.
        shaders.resampleProgram = NormalFilter.linkProgram("""
            #version 300 es
            precision highp float;
            uniform sampler2D uSource;
            uniform vec2 uSourceSize;
            uniform vec2 uTargetSize;
            in vec2 vTexCoord;
            out vec4 fragColor;

            const float PI = 3.14159265358979323846264;

            float sinc(float x) {
                float ax = abs(x);
                if (ax < 0.0001) {
                    return 1.0;
                }
                float pix = PI * ax;
                return sin(pix) / pix;
            }

            float lanczos3(float x) {
                float ax = abs(x);
                if (ax >= 3.0) {
                    return 0.0;
                }
                return sinc(ax) * sinc(ax / 3.0);
            }

            void main() {
                vec2 srcEdge = vTexCoord * uSourceSize;
                vec2 base = floor(srcEdge - vec2(0.5));
                vec4 sum = vec4(0.0);
                float weightSum = 0.0;
                for (int yy = -2; yy <= 3; yy++) {
                    float sy = base.y + float(yy);
                    float wy = lanczos3(srcEdge.y - (sy + 0.5));
                    float clampedY = clamp(sy, 0.0, uSourceSize.y - 1.0);
                    for (int xx = -2; xx <= 3; xx++) {
                        float sx = base.x + float(xx);
                        float wx = lanczos3(srcEdge.x - (sx + 0.5));
                        float weight = wx * wy;
                        float clampedX = clamp(sx, 0.0, uSourceSize.x - 1.0);
                        vec2 uv = (vec2(clampedX, clampedY) + vec2(0.5)) / uSourceSize;
                        sum += texture(uSource, uv) * weight;
                        weightSum += weight;
                    }
                }
                vec4 color = sum / max(weightSum, 0.0001);
                fragColor = clamp(color, 0.0, 1.0);
            }
        """.trimIndent())

        // A single framebuffer name is created and kept on the shader holder for later
        // render-to-texture passes.
        val fbos = IntArray(1)
        glGenFramebuffers(1, fbos, 0)
        shaders.framebuffer = fbos[0]

        // Publishing happens last, so a failure while linking leaves initialized false and both
        // fields unassigned.
        gpuPipeline = pipeline
        renderer = shaders
        initialized.set(true)
    }

    // Cycles through the pool from the cursor, skipping the current texture and any excluded ones.
    fun acquireFreeTexture(
        pool: IntArray,
        cursor: Ref.IntRef,
        current: Ref.IntRef,
        vararg excluded: Int
    ): Int {
        // The loop tries at most poolSize slots, so each texture is considered once per call. An
        // empty pool makes zero attempts and throws.
        val poolSize = pool.size
        for (attempt in 0 until poolSize) {
            val position = cursor.element
            val candidate = pool[position]
            // The cursor advances even past a rejected candidate, so the next call starts after
            // the last slot examined. For example, with pool [10, 11, 12], cursor 0, current 10
            // and excluded 11, slots 0 and 1 are skipped, 12 is returned, and the cursor wraps to
            // 0.
            cursor.element = (position + 1) % pool.size
            if (candidate != current.element && candidate !in excluded) {
                return candidate
            }
        }
        // Reached when every slot is either current or excluded.
        throw IllegalStateException("No available normal-filter intermediate texture")
    }

    /**
     * Zero is the GL "no texture" name, and getOverlayTexture returns it when there is no overlay,
     * so such results are left out of the list.
     */
    fun addIfNonZero(list: ArrayList<Int>, textureId: Int) {
        if (textureId != 0) {
            list.add(textureId)
        }
    }

    /**
     * Returns a GL texture name for the overlay, or 0 when there is nothing to upload. With a key,
     * uploads are cached per key and size. Without a key, each call uploads a new texture that is
     * not tracked here.
     */
    fun getOverlayTexture(
        overlayKey: String?,
        overlay: Bitmap?,
        width: Int,
        height: Int,
        overlayBitmapProvider: (() -> Bitmap?)?
    ): Int {
        // All three inputs null means no overlay, so 0 is returned without touching GL.
        if (overlay == null && overlayBitmapProvider == null && overlayKey == null) return 0
        // The fast path looks up the cache using the requested width and height, which avoids
        // producing a bitmap at all. A missing key or a non-positive size skips straight to
        // obtaining the bitmap.
        if (overlayKey != null && width > 0 && height > 0) {
            // This read also moves the entry to the most-recently-used end of the access-ordered
            // map, shielding it from the next trim.
            val existing = textureEntries["$overlayKey@${width}x$height"]
            if (existing != null) {
                return existing.textureId
            }
        }

        // A bitmap obtained from the provider is owned here and recycled after upload.
        val ownsOverlay = overlay == null
        // A passed bitmap takes priority over the provider. If neither yields one, the method
        // throws, and since that happens before the try, no recycling is attempted.
        val sourceOverlay = overlay ?: overlayBitmapProvider?.invoke()
            ?: throw IllegalArgumentException("Overlay Bitmap is required when its GPU texture is not cached")

        // The finally block runs on every exit from here, including the early returns and a
        // failing GL upload.
        return try {
            // Keyless uploads are neither stored nor counted in cacheBytes, so trimCache never
            // deletes them.
            if (overlayKey == null) {
                val textures = IntArray(1)
                glGenTextures(1, textures, 0)
                val textureId = textures[0]
                glBindTexture(GL_TEXTURE_2D, textureId)
                glTexParameteri(
                    GL_TEXTURE_2D,
                    GL_TEXTURE_MIN_FILTER,
                    GL_LINEAR
                )
                glTexParameteri(
                    GL_TEXTURE_2D,
                    GL_TEXTURE_MAG_FILTER,
                    GL_LINEAR
                )
                glTexParameteri(
                    GL_TEXTURE_2D,
                    GL_TEXTURE_WRAP_S,
                    GL_CLAMP_TO_EDGE
                )
                glTexParameteri(
                    GL_TEXTURE_2D,
                    GL_TEXTURE_WRAP_T,
                    GL_CLAMP_TO_EDGE
                )
                // Uploads level 0 from the bitmap, and the texture size comes from the bitmap. The
                // unbind afterwards leaves no texture bound to the 2D target for later code.
                GLUtils.texImage2D(GL_TEXTURE_2D, 0, sourceOverlay, 0)
                glBindTexture(GL_TEXTURE_2D, 0)
                return textureId
            }

            // The stored key uses the bitmap's own dimensions, not the width and height arguments.
            // The two only match, and the fast path above only hits, when the bitmap has the
            // requested size.
            val key = "$overlayKey@${sourceOverlay.width}x${sourceOverlay.height}"
            // Catches a bitmap whose size matches an existing entry even when the requested size
            // did not. The finally block still recycles an owned bitmap on this return.
            textureEntries[key]?.let { return it.textureId }
            val textures = IntArray(1)
            glGenTextures(1, textures, 0)
            val textureId = textures[0]
            glBindTexture(GL_TEXTURE_2D, textureId)
            glTexParameteri(
                GL_TEXTURE_2D,
                GL_TEXTURE_MIN_FILTER,
                GL_LINEAR
            )
            glTexParameteri(
                GL_TEXTURE_2D,
                GL_TEXTURE_MAG_FILTER,
                GL_LINEAR
            )
            glTexParameteri(
                GL_TEXTURE_2D,
                GL_TEXTURE_WRAP_S,
                GL_CLAMP_TO_EDGE
            )
            glTexParameteri(
                GL_TEXTURE_2D,
                GL_TEXTURE_WRAP_T,
                GL_CLAMP_TO_EDGE
            )
            GLUtils.texImage2D(GL_TEXTURE_2D, 0, sourceOverlay, 0)
            glBindTexture(GL_TEXTURE_2D, 0)

            // The estimate is 4 bytes per pixel. For example, 4000x3000 counts as 48,000,000
            // bytes, so three such entries (144,000,000) exceed the limit.
            val size = sourceOverlay.width * sourceOverlay.height * 4
            // A new key is inserted at the most-recently-used end, so the trim that follows evicts
            // older entries before this one.
            textureEntries[key] = CachedTexture2D(textureId, size)
            cacheBytes += size
            // Trimming runs after insertion, so a single entry larger than the limit is itself
            // deleted once all older entries are gone. The id returned below would then name a
            // deleted texture.
            trimCache()
            textureId
        } finally {
            // Only a provider-supplied bitmap is recycled. A caller's bitmap is left alone, and
            // the isRecycled check avoids recycling twice.
            if (ownsOverlay && !sourceOverlay.isRecycled) {
                sourceOverlay.recycle()
            }
        }
    }

    /**
     * Returns a 3D LUT texture, reused per key and size when a key is given.
     */
    fun getLutTexture(
        lutKey: String?,
        lutValues: FloatArray,
        lutSize: Int
    ): Int {
        // With no key, every call creates a new texture that is not remembered here.
        if (lutKey == null) {
            return GpuDngDevelopHelper.create3dLutTexture(lutValues, lutSize)
        }

        // The size is part of the key, so one lutKey used with different sizes keeps a separate
        // texture for each size.
        val key = "$lutKey@$lutSize"
        val existing = lutHandles[key]
        if (existing != null) {
            return existing
        }

        // Cached textures are never deleted or evicted in this file.
        val textureId = GpuDngDevelopHelper.create3dLutTexture(lutValues, lutSize)
        lutHandles[key] = textureId
        return textureId
    }

    /**
     * Evicts overlay textures until cacheBytes is at or below MAX_CACHE_SIZE_BYTES, or until the
     * map is empty.
     */
    fun trimCache() {
        // Iteration goes from least to most recently accessed, because the map is access-ordered.
        val iterator = textureEntries.entries.iterator()
        // In the three-entry example of 144,000,000 bytes, one eviction brings the total to
        // 96,000,000 and the loop stops.
        while (cacheBytes > MAX_CACHE_SIZE_BYTES && iterator.hasNext()) {
            val entry = iterator.next()
            val textureId = entry.value.textureId
            // Zero is not a texture name, so it is never passed to glDeleteTextures. Its bytes are
            // still subtracted.
            if (textureId != 0) {
                glDeleteTextures(1, intArrayOf(textureId), 0)
            }
            // The byte count is subtracted and the entry removed through the iterator, which keeps
            // cacheBytes equal to the sum over the remaining entries without a
            // concurrent-modification error.
            cacheBytes -= entry.value.bytes
            iterator.remove()
        }
    }
}
