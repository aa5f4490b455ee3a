/*
 * Holds process-wide GPU state: a helper that is set up and made current, six fragment programs
 * with one shared framebuffer, an output-pass helper, and three texture caches. initialize builds
 * all of it and publishes the fields only after every step returns, so callers should run it
 * before reading pipeline, shaderSources or framePass. The cache methods issue GL calls, so they
 * need a current context. They turn float arrays and bitmaps into GL texture names keyed by object
 * identity, creating each texture at most once per key. The base program writes a per-pixel weight
 * into alpha, and the blur, delta and combine programs scale their sampling offsets by that alpha;
 * the tone and LUT programs then grade colour.
 */
package gpu.raw

import ai.ellalin.lumaq.diagnostics.DiagnosticThreadFactory
import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.graphics.Matrix
import android.opengl.GLES20
import android.opengl.GLES30
import app.devicemodel.RelightSyncHelper
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.IdentityHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 共享的 GL 程序、帧缓冲与纹理缓存。
 */
object FilmPipeline {
    /**
     * Null until initialize finishes. It is assigned together with shaderSources and framePass,
     * after every program has been built.
     */
    @JvmField
    var pipeline: RelightSyncHelper? = null

    /**
     * Holds the six program handles and the framebuffer name that initialize creates.
     */
    @JvmField
    var shaderSources: FujiRPasses? = null

    /**
     * Created, and its programs built, only after the shared framebuffer exists.
     */
    @JvmField
    var framePass: RawOutputPasses? = null

    /**
     * A single worker thread, so tasks submitted here never overlap and run in submission order.
     */
    @JvmField
    val renderExecutor: ExecutorService =
        Executors.newSingleThreadExecutor(DiagnosticThreadFactory(11))

    /**
     * Set to true only as the last step of initialize. A call that throws midway leaves it false,
     * and the next call runs every step again.
     */
    @JvmField
    val initialized = AtomicBoolean(false)

    /**
     * Keys compare by reference, so two bitmaps with equal pixels get separate textures. Nothing
     * in this object removes entries.
     */
    @JvmField
    val bitmapTextures = IdentityHashMap<Bitmap, Int>()

    /**
     * Holds lutCube textures under keys of the form identityHash@dimension. It is a plain map with
     * no locking, so it must be used from one thread at a time.
     */
    @JvmField
    val derivedCache = LinkedHashMap<String, Int>()

    /**
     * Holds lutTexture textures under keys of the form identityHash@size. It is kept apart from
     * derivedCache because the same array with size equal to a cube dimension would otherwise
     * produce the same key.
     */
    @JvmField
    val lutTextures = LinkedHashMap<String, Int>()

    /**
     * Extended sRGB lets component values lie outside 0..1 instead of being limited to that range.
     */
    @JvmField
    val extendedSrgb: ColorSpace = ColorSpace.get(ColorSpace.Named.EXTENDED_SRGB)

    /** 按数组身份与长度缓存一维标量 LUT 纹理（R32F，最近邻采样）。 */
    @JvmStatic
    fun lutTexture(lut: FloatArray): Int {
        // The key is the identity hash plus the length, and the contents are not part of it.
        // Writing into the same array later therefore returns the old texture. For example, a
        // 256-sample array gives a key like 12345@256.
        val key = "${System.identityHashCode(lut)}@${lut.size}"
        return lutTextures.getOrPut(key) {
            // This check runs inside getOrPut, so a short array throws IllegalArgumentException
            // before any texture name is generated, and nothing is cached.
            require(lut.size >= 2) { "Scalar LUT must contain at least two samples" }
            val textures = IntArray(1)
            GLES20.glGenTextures(1, textures, 0)
            val texture = textures[0]
            // Each float takes four bytes in native order, so 256 samples need 1024 bytes. The row
            // size is always a multiple of four, which fits the default unpack alignment. put
            // leaves the position at the end, so it is rewound to 0, because the upload reads from
            // the current position.
            val buffer: FloatBuffer = ByteBuffer.allocateDirect(lut.size * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(lut)
            (buffer as Buffer).position(0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
            // R32F is not filterable in core OpenGL ES 3.0, so nearest sampling is used. Smooth
            // lookups must blend two texels themselves, as the tone program's vignetteFactor does
            // with texelFetch.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
            // Clamping keeps coordinates just past either end on the first or last sample instead
            // of wrapping to the opposite end.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            // The texture is width N by height 1 with one float channel, so sample i sits at texel
            // (i, 0).
            GLES20.glTexImage2D(
                GLES20.GL_TEXTURE_2D,
                0,
                GLES30.GL_R32F,
                lut.size,
                1,
                0,
                GLES30.GL_RED,
                GLES20.GL_FLOAT,
                buffer
            )
            // Restoring binding 0 keeps later texture calls on this unit from changing the cached
            // LUT.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
            // getOrPut stores and returns this value, so only an upload that returns without
            // throwing is cached.
            texture
        }
    }

    /** 按 bitmap 身份缓存纹理；flags 的第 2 位未置位时先垂直翻转再上传。 */
    @JvmStatic
    fun bitmapTexture(bitmap: Bitmap, flags: Int): Int {
        // When bit value 2 is set, the bitmap is uploaded as is; when it is clear, a flipped copy
        // is uploaded. For example, flags 0 or 1 flip, and flags 2 or 3 do not.
        val flipVertically = (flags and 2) == 0
        // A cache hit returns before any copy is made.
        bitmapTextures[bitmap]?.let { return it }
        // Scaling by (1, -1) reverses the row order, so the bitmap's top row becomes the last row
        // uploaded. createBitmap with a matrix builds a new bitmap of the same size.
        val upload: Bitmap = if (flipVertically) {
            val matrix = Matrix()
            matrix.postScale(1f, -1f)
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        } else {
            bitmap
        }
        // try/finally recycles the temporary copy even when texture creation throws. The caller's
        // bitmap, checked by reference, is never recycled here.
        val texture = try {
            GpuDngDevelopHelper.createTextureFromBitmap(upload, true)
        } finally {
            // 翻转出的临时 bitmap 上传后即可释放。
            if (upload !== bitmap) upload.recycle()
        }
        // The texture is stored under the caller's bitmap, not the flipped copy, so later calls
        // with the same object hit the cache.
        bitmapTextures[bitmap] = texture
        return texture
    }

    /** 按数组身份与维度缓存三维 LUT 纹理。 */
    @JvmStatic
    fun lutCube(lut: FloatArray, dimension: Int): Int {
        // The key uses the dimension, not the array length, so the same array passed with two
        // dimensions yields two textures, for example keys ending in @17 and @33.
        val key = "${System.identityHashCode(lut)}@$dimension"
        // Creation runs only on a miss. If it throws, no entry is added.
        return derivedCache.getOrPut(key) { GpuDngDevelopHelper.create3dLutTexture(lut, dimension) }
    }

    @JvmStatic
    fun initialize() {
        // Once initialized is true, repeat calls do nothing.
        if (initialized.get()) return
        // The helper is built, set up and made current before any GL call below, because GL object
        // creation needs a context current on the calling thread.
        val eglPipeline = RelightSyncHelper(8)
        RelightSyncHelper.setUpEgl(eglPipeline)
        eglPipeline.makeCurrent()
        // Programs go into a fresh holder that is assigned to shaderSources only at the end, so
        // readers never see a half-filled set.
        val sources = FujiRPasses()
        // Negative channels become 0, and the rest are raised to uPrePower. Alpha becomes 1 minus
        // the mask's red, clamped to 0..1. The later blur passes multiply their offsets by this
        // alpha. For example, mask red 1 gives alpha 0 and no smear, and mask red 0.25 gives 0.75.
        sources.baseProgram = FujiRPasses.createProgram(
            "#version 300 es\nprecision highp float;\nuniform sampler2D uSource;\nuniform sampler2D uMask;\nuniform float uPrePower;\nin vec2 vTexCoord;\nout vec4 fragColor;\n\nvoid main() {\n    vec4 src = texture(uSource, vTexCoord);\n    vec4 mask = texture(uMask, vTexCoord);\n    // iOS recipe: maskComponent=0, usesOneMinusMaskValue=1.\n    float maskValue = clamp(1.0 - mask.r, 0.0, 1.0);\n    fragColor = vec4(pow(max(src.rgb, vec3(0.0)), vec3(uPrePower)), maskValue);\n}\n"
        )
        // Each pixel is smeared along center.a times uDelta using 17 bilinear samples at (t +
        // jitter)/16 of that offset. The jitter lies in [0,1) and is hashed from position and
        // offset, so the line reaches just under 17/16 of the offset. Samples are weighted by
        // their own alpha, and texels outside the image count as transparent black. If the weights
        // sum below 0.01, the plain sample is returned. The centre alpha is kept. For example,
        // alpha 0.5 with uDelta (0, 20) gives a 10-pixel line.
        sources.blurProgram = FujiRPasses.createProgram(
            "#version 300 es\nprecision highp float;\nuniform sampler2D uSource;\nuniform vec2 uTexSize;\nuniform vec2 uDelta;\nin vec2 vTexCoord;\nout vec4 fragColor;\n\n\nfloat fujirRandomize(vec2 delta, vec2 position) {\n    return fract(sin(dot(vec3(position, 0.0) + vec3(0.0), vec3(delta, 151.71820068359375))) * 43758.546875);\n}\n\nvec4 fujirFetchOrTransparentBlack(sampler2D tex, ivec2 texelCoord) {\n    ivec2 texelSize = textureSize(tex, 0);\n    if (any(lessThan(texelCoord, ivec2(0))) ||\n            any(greaterThanEqual(texelCoord, texelSize))) {\n        return vec4(0.0);\n    }\n    return texelFetch(tex, texelCoord, 0);\n}\n\nvec4 fujirSampleLinearTransparentBlack(sampler2D tex, vec2 pixelCoord) {\n    vec2 texelPosition = pixelCoord - vec2(0.5);\n    ivec2 baseTexel = ivec2(floor(texelPosition));\n    vec2 weight = fract(texelPosition);\n    ivec2 texelSize = textureSize(tex, 0);\n\n    // The four required texels are inside the finite Core Image extent. Hardware\n    // GL_LINEAR is mathematically equivalent here and avoids four texelFetch calls\n    // for almost every bokeh sample.\n    if (all(greaterThanEqual(baseTexel, ivec2(0))) &&\n            all(lessThan(baseTexel + ivec2(1), texelSize))) {\n        return texture(tex, pixelCoord / vec2(texelSize));\n    }\n\n    vec4 topLeft = fujirFetchOrTransparentBlack(tex, baseTexel);\n    vec4 topRight = fujirFetchOrTransparentBlack(tex, baseTexel + ivec2(1, 0));\n    vec4 bottomLeft = fujirFetchOrTransparentBlack(tex, baseTexel + ivec2(0, 1));\n    vec4 bottomRight = fujirFetchOrTransparentBlack(tex, baseTexel + ivec2(1, 1));\n    vec4 top = mix(topLeft, topRight, weight.x);\n    vec4 bottom = mix(bottomLeft, bottomRight, weight.x);\n    return mix(top, bottom, weight.y);\n}\n\nvec4 fujirSampleWithDeltaPx(sampler2D tex, vec2 pixelCoord, vec2 deltaPx) {\n    float randomOffset = fujirRandomize(deltaPx, pixelCoord);\n    vec3 color = vec3(0.0);\n    float blurAmount = 0.0;\n    for (int t = 0; t < 17; t++) {\n        float step = (float(t) + randomOffset) * 0.0625;\n        vec2 samplePx = pixelCoord + step * deltaPx;\n        vec4 sampleColor = fujirSampleLinearTransparentBlack(tex, samplePx);\n        blurAmount += sampleColor.a;\n        color += sampleColor.rgb * sampleColor.a;\n    }\n    if (blurAmount < 0.009999999776482582) {\n        return fujirSampleLinearTransparentBlack(tex, pixelCoord);\n    }\n    return vec4(color / blurAmount, 1.0);\n}\n\n\nvoid main() {\n    vec2 pixelCoord = vTexCoord * uTexSize;\n    vec4 center = texture(uSource, vTexCoord);\n    vec4 line = fujirSampleWithDeltaPx(uSource, pixelCoord, center.a * uDelta);\n    fragColor = vec4(line.rgb, center.a);\n}\n"
        )
        // This uses the same sampler as the blur pass, but along uDelta0 and uDelta1, both scaled
        // by the centre alpha. The two weighted averages are added, not averaged, so an even
        // region of 0.3 becomes 0.6. The in-range fast path calls texture(), which matches the
        // manual four-texel blend only if the source is bound with linear filtering.
        sources.deltaProgram = FujiRPasses.createProgram(
            "#version 300 es\nprecision highp float;\nuniform sampler2D uSource;\nuniform vec2 uTexSize;\nuniform vec2 uDelta0;\nuniform vec2 uDelta1;\nin vec2 vTexCoord;\nout vec4 fragColor;\n\n\nfloat fujirRandomize(vec2 delta, vec2 position) {\n    return fract(sin(dot(vec3(position, 0.0) + vec3(0.0), vec3(delta, 151.71820068359375))) * 43758.546875);\n}\n\nvec4 fujirFetchOrTransparentBlack(sampler2D tex, ivec2 texelCoord) {\n    ivec2 texelSize = textureSize(tex, 0);\n    if (any(lessThan(texelCoord, ivec2(0))) ||\n            any(greaterThanEqual(texelCoord, texelSize))) {\n        return vec4(0.0);\n    }\n    return texelFetch(tex, texelCoord, 0);\n}\n\nvec4 fujirSampleLinearTransparentBlack(sampler2D tex, vec2 pixelCoord) {\n    vec2 texelPosition = pixelCoord - vec2(0.5);\n    ivec2 baseTexel = ivec2(floor(texelPosition));\n    vec2 weight = fract(texelPosition);\n    ivec2 texelSize = textureSize(tex, 0);\n\n    // The four required texels are inside the finite Core Image extent. Hardware\n    // GL_LINEAR is mathematically equivalent here and avoids four texelFetch calls\n    // for almost every bokeh sample.\n    if (all(greaterThanEqual(baseTexel, ivec2(0))) &&\n            all(lessThan(baseTexel + ivec2(1), texelSize))) {\n        return texture(tex, pixelCoord / vec2(texelSize));\n    }\n\n    vec4 topLeft = fujirFetchOrTransparentBlack(tex, baseTexel);\n    vec4 topRight = fujirFetchOrTransparentBlack(tex, baseTexel + ivec2(1, 0));\n    vec4 bottomLeft = fujirFetchOrTransparentBlack(tex, baseTexel + ivec2(0, 1));\n    vec4 bottomRight = fujirFetchOrTransparentBlack(tex, baseTexel + ivec2(1, 1));\n    vec4 top = mix(topLeft, topRight, weight.x);\n    vec4 bottom = mix(bottomLeft, bottomRight, weight.x);\n    return mix(top, bottom, weight.y);\n}\n\nvec4 fujirSampleWithDeltaPx(sampler2D tex, vec2 pixelCoord, vec2 deltaPx) {\n    float randomOffset = fujirRandomize(deltaPx, pixelCoord);\n    vec3 color = vec3(0.0);\n    float blurAmount = 0.0;\n    for (int t = 0; t < 17; t++) {\n        float step = (float(t) + randomOffset) * 0.0625;\n        vec2 samplePx = pixelCoord + step * deltaPx;\n        vec4 sampleColor = fujirSampleLinearTransparentBlack(tex, samplePx);\n        blurAmount += sampleColor.a;\n        color += sampleColor.rgb * sampleColor.a;\n    }\n    if (blurAmount < 0.009999999776482582) {\n        return fujirSampleLinearTransparentBlack(tex, pixelCoord);\n    }\n    return vec4(color / blurAmount, 1.0);\n}\n\n\nvoid main() {\n    vec2 pixelCoord = vTexCoord * uTexSize;\n    vec4 center = texture(uSource, vTexCoord);\n    vec2 scaledDelta0 = center.a * uDelta0;\n    vec2 scaledDelta1 = center.a * uDelta1;\n    vec4 line0 = fujirSampleWithDeltaPx(uSource, pixelCoord, scaledDelta0);\n    vec4 line1 = fujirSampleWithDeltaPx(uSource, pixelCoord, scaledDelta1);\n    fragColor = vec4(line0.rgb + line1.rgb, center.a);\n}\n"
        )
        // Each of uVertical and uDiagonal is smeared along its own offset, scaled by that input's
        // own alpha. The sum is multiplied by uCombineScale, negatives become 0, the result is
        // raised to uPostPower, and alpha is forced to 1. For example, 0.4 and 0.6 with scale 0.5
        // give 0.5, and uPostPower 2 gives 0.25.
        sources.combineProgram = FujiRPasses.createProgram(
            "#version 300 es\nprecision highp float;\nuniform sampler2D uVertical;\nuniform sampler2D uDiagonal;\nuniform vec2 uTexSize;\nuniform vec2 uDelta0;\nuniform vec2 uDelta1;\nuniform float uPostPower;\nuniform float uCombineScale;\nin vec2 vTexCoord;\nout vec4 fragColor;\n\n\nfloat fujirRandomize(vec2 delta, vec2 position) {\n    return fract(sin(dot(vec3(position, 0.0) + vec3(0.0), vec3(delta, 151.71820068359375))) * 43758.546875);\n}\n\nvec4 fujirFetchOrTransparentBlack(sampler2D tex, ivec2 texelCoord) {\n    ivec2 texelSize = textureSize(tex, 0);\n    if (any(lessThan(texelCoord, ivec2(0))) ||\n            any(greaterThanEqual(texelCoord, texelSize))) {\n        return vec4(0.0);\n    }\n    return texelFetch(tex, texelCoord, 0);\n}\n\nvec4 fujirSampleLinearTransparentBlack(sampler2D tex, vec2 pixelCoord) {\n    vec2 texelPosition = pixelCoord - vec2(0.5);\n    ivec2 baseTexel = ivec2(floor(texelPosition));\n    vec2 weight = fract(texelPosition);\n    ivec2 texelSize = textureSize(tex, 0);\n\n    // The four required texels are inside the finite Core Image extent. Hardware\n    // GL_LINEAR is mathematically equivalent here and avoids four texelFetch calls\n    // for almost every bokeh sample.\n    if (all(greaterThanEqual(baseTexel, ivec2(0))) &&\n            all(lessThan(baseTexel + ivec2(1), texelSize))) {\n        return texture(tex, pixelCoord / vec2(texelSize));\n    }\n\n    vec4 topLeft = fujirFetchOrTransparentBlack(tex, baseTexel);\n    vec4 topRight = fujirFetchOrTransparentBlack(tex, baseTexel + ivec2(1, 0));\n    vec4 bottomLeft = fujirFetchOrTransparentBlack(tex, baseTexel + ivec2(0, 1));\n    vec4 bottomRight = fujirFetchOrTransparentBlack(tex, baseTexel + ivec2(1, 1));\n    vec4 top = mix(topLeft, topRight, weight.x);\n    vec4 bottom = mix(bottomLeft, bottomRight, weight.x);\n    return mix(top, bottom, weight.y);\n}\n\nvec4 fujirSampleWithDeltaPx(sampler2D tex, vec2 pixelCoord, vec2 deltaPx) {\n    float randomOffset = fujirRandomize(deltaPx, pixelCoord);\n    vec3 color = vec3(0.0);\n    float blurAmount = 0.0;\n    for (int t = 0; t < 17; t++) {\n        float step = (float(t) + randomOffset) * 0.0625;\n        vec2 samplePx = pixelCoord + step * deltaPx;\n        vec4 sampleColor = fujirSampleLinearTransparentBlack(tex, samplePx);\n        blurAmount += sampleColor.a;\n        color += sampleColor.rgb * sampleColor.a;\n    }\n    if (blurAmount < 0.009999999776482582) {\n        return fujirSampleLinearTransparentBlack(tex, pixelCoord);\n    }\n    return vec4(color / blurAmount, 1.0);\n}\n\n\nvoid main() {\n    vec2 pixelCoord = vTexCoord * uTexSize;\n    vec4 vertical = texture(uVertical, vTexCoord);\n    vec4 diagonal = texture(uDiagonal, vTexCoord);\n    vec4 verticalLine = fujirSampleWithDeltaPx(uVertical, pixelCoord, vertical.a * uDelta0);\n    vec4 diagonalLine = fujirSampleWithDeltaPx(uDiagonal, pixelCoord, diagonal.a * uDelta1);\n    vec3 rgb = pow(max((verticalLine.rgb + diagonalLine.rgb) * uCombineScale, vec3(0.0)), vec3(uPostPower));\n    fragColor = vec4(rgb, 1.0);\n}\n"
        )
        // The steps run in order: the uHsVibranceCube lookup over the 0..1 domain, a multiply by
        // the vignette factor, then the uTemperatureTintCube lookup over the domain set by
        // uniforms. Nothing is clamped between steps or on output. sampleCube maps the domain to
        // texel centres, so for dimension 17, 0 maps to 0.5/17 and 1 to 16.5/17. The vignette
        // radius treats the shorter edge as 1, so on 4000x3000 a corner gives about 1.667 and the
        // centre gives 0.
        sources.toneProgram = FujiRPasses.createProgram(
            "#version 300 es\nprecision highp float;\nprecision highp sampler3D;\nuniform sampler2D uSource;\nuniform sampler3D uHsVibranceCube;\nuniform float uHsVibranceCubeDim;\nuniform sampler2D uVignetteRadialLut;\nuniform vec2 uVignetteRadialDomain;\nuniform sampler3D uTemperatureTintCube;\nuniform float uTemperatureTintCubeDim;\nuniform vec3 uTemperatureTintDomainMin;\nuniform vec3 uTemperatureTintDomainMax;\nuniform vec2 uTexSize;\nin vec2 vTexCoord;\nout vec4 fragColor;\n\n// CIVignette(intensity=0.75, radius=0) factor sampled by the same\n// shorter-edge-normalized pixel radius that Core Image uses. Explicit texelFetch\n// interpolation keeps Float32 behavior deterministic on all GLES 3.0 devices.\nfloat vignetteFactor(vec2 uv) {\n    float shortEdge = max(min(uTexSize.x, uTexSize.y), 1.0);\n    vec2 aspectScale = uTexSize / shortEdge;\n    float r = length((uv - 0.5) * 2.0 * aspectScale);\n    float sampleCount = float(textureSize(uVignetteRadialLut, 0).x);\n    float normalized = clamp(\n        (r - uVignetteRadialDomain.x) /\n            max(uVignetteRadialDomain.y - uVignetteRadialDomain.x, 0.000001),\n        0.0,\n        1.0\n    );\n    float position = normalized * (sampleCount - 1.0);\n    int lower = int(floor(position));\n    int upper = min(lower + 1, int(sampleCount) - 1);\n    float amount = position - float(lower);\n    float lowerFactor = texelFetch(uVignetteRadialLut, ivec2(lower, 0), 0).r;\n    float upperFactor = texelFetch(uVignetteRadialLut, ivec2(upper, 0), 0).r;\n    return mix(lowerFactor, upperFactor, amount);\n}\n\nvec3 sampleCube(\n    sampler3D cube,\n    float cubeDimension,\n    vec3 domainMin,\n    vec3 domainMax,\n    vec3 rgb\n) {\n    float dim = max(cubeDimension, 2.0);\n    // The input contracts cover the observed stage ranges, so do not clamp RGB\n    // before either auxiliary operator. Texture edge handling remains a guard\n    // only for values that violate those measured contracts.\n    vec3 normalized = (rgb - domainMin) /\n        max(domainMax - domainMin, vec3(0.000001));\n    vec3 cubeCoord = normalized * ((dim - 1.0) / dim) + (0.5 / dim);\n    return texture(cube, cubeCoord).rgb;\n}\n\nvoid main() {\n    vec3 rgb = sampleCube(\n        uHsVibranceCube,\n        uHsVibranceCubeDim,\n        vec3(0.0),\n        vec3(1.0),\n        texture(uSource, vTexCoord).rgb\n    );\n    rgb = rgb * vignetteFactor(vTexCoord);\n    rgb = sampleCube(\n        uTemperatureTintCube,\n        uTemperatureTintCubeDim,\n        uTemperatureTintDomainMin,\n        uTemperatureTintDomainMax,\n        rgb\n    );\n    // \u4e0d\u5bf9\u7b97\u5b50\u8f93\u51fa\u63d0\u524d clamp\uff1b\u4fdd\u7559 RGBAh \u53ef\u8868\u793a\u7684\u6269\u5c55\u8303\u56f4\uff0c\u4ea4\u7ed9\u4e0b\u4e00\u9636\u6bb5\n    // YUCI kernel \u6309 iPhone \u76f8\u540c\u4f4d\u7f6e\u7edf\u4e00 clamp\u3002\n    fragColor = vec4(rgb, 1.0);\n}\n"
        )
        // Blue selects two tiles in a row-major grid, and red and green are fractional coordinates
        // inside each tile, computed from the clamped colour. Dimensions below 2, or fewer than
        // one tile per row or column, pass the source through. For example, a 512x512 image with
        // dim 64 has 8 tiles per row, and blue 0.5 gives index 31.5, blending slices 31 at tile
        // (7,3) and 32 at (0,4) equally. uIntensity, clamped, mixes the result with the source.
        // When recovery is enabled, green is then pulled toward min(r, b). Source alpha is kept.
        sources.lutProgram = FujiRPasses.createProgram(
            "#version 300 es\nprecision highp float;\nuniform sampler2D uSource;\nuniform sampler2D uLut;\nuniform vec2 uLutSize;\nuniform float uLutDimension;\nuniform float uIntensity;\nin vec2 vTexCoord;\nout vec4 fragColor;\n\nuniform int uHighlightMagentaRecoveryEnabled;\n\nvec3 recoverDualChannelHighlight(vec3 color) {\n    if (uHighlightMagentaRecoveryEnabled == 0) return color;\n    float redBlueFloor = min(color.r, color.b);\n    float redBlueDifference = abs(color.r - color.b);\n    float greenDeficit = redBlueFloor - color.g;\n    float highlightWeight = smoothstep(0.86, 0.93, redBlueFloor);\n    float validGreenWeight = smoothstep(0.32, 0.48, color.g);\n    float deficitWeight = smoothstep(0.18, 0.30, greenDeficit);\n    float pairedWeight = 1.0 - smoothstep(0.12, 0.25, redBlueDifference);\n    float recoveryWeight = clamp(\n        highlightWeight * validGreenWeight * deficitWeight * pairedWeight,\n        0.0,\n        1.0\n    );\n    return vec3(color.r, mix(color.g, redBlueFloor, recoveryWeight), color.b);\n}\n\nvec3 recoverResidualHighlightAfterLut(vec3 color, vec3 sourceColor) {\n    if (uHighlightMagentaRecoveryEnabled == 0) return color;\n    float redBlueFloor = min(color.r, color.b);\n    float redBlueDifference = abs(color.r - color.b);\n    float greenDeficit = redBlueFloor - color.g;\n    float highlightWeight = smoothstep(0.82, 0.88, redBlueFloor);\n    float validGreenWeight = smoothstep(0.45, 0.65, color.g);\n    float deficitWeight = smoothstep(0.04, 0.08, greenDeficit);\n    float pairedWeight = 1.0 - smoothstep(0.08, 0.20, redBlueDifference);\n    float boundaryWeight = highlightWeight * validGreenWeight * deficitWeight * pairedWeight;\n    float severeWeight = smoothstep(0.78, 0.84, redBlueFloor)\n        * smoothstep(0.32, 0.55, color.g)\n        * smoothstep(0.14, 0.18, greenDeficit)\n        * (1.0 - smoothstep(0.10, 0.18, redBlueDifference));\n    float sourceGreenDeficit = max(min(sourceColor.r, sourceColor.b) - sourceColor.g, 0.0);\n    float introducedGreenDeficit = greenDeficit - sourceGreenDeficit;\n    float sourceNeutralWeight = 1.0 - smoothstep(0.06, 0.14, sourceGreenDeficit);\n    float introducedDeficitWeight = smoothstep(0.04, 0.10, introducedGreenDeficit);\n    float sourceRedBlueFloor = min(sourceColor.r, sourceColor.b);\n    float sourceRedBlueDifference = abs(sourceColor.r - sourceColor.b);\n    float sourceClipWeight = smoothstep(0.98, 0.995, max(sourceColor.r, sourceColor.b))\n        * smoothstep(0.90, 0.96, sourceRedBlueFloor)\n        * smoothstep(0.40, 0.60, sourceColor.g)\n        * smoothstep(0.14, 0.22, sourceGreenDeficit)\n        * (1.0 - smoothstep(0.08, 0.16, sourceRedBlueDifference));\n    float artifactWeight = max(\n        max(sourceNeutralWeight, introducedDeficitWeight),\n        sourceClipWeight\n    );\n    float recoveryWeight = clamp(\n        1.0 - (1.0 - boundaryWeight) * (1.0 - severeWeight),\n        0.0,\n        1.0\n    ) * artifactWeight;\n    vec3 recovered = vec3(\n        color.r,\n        mix(color.g, redBlueFloor, recoveryWeight),\n        color.b\n    );\n    return mix(recovered, vec3(max(color.r, color.b)), severeWeight * artifactWeight);\n}\n\n\nvoid main() {\n    vec4 src = texture(uSource, vTexCoord);\n    vec3 color = clamp(src.rgb, 0.0, 1.0);\n    float dim = floor(uLutDimension + 0.5);\n    if (dim < 2.0) {\n        fragColor = src;\n        return;\n    }\n    float maxIndex = dim - 1.0;\n    float blueIndex = color.b * maxIndex;\n    float slice0 = floor(blueIndex);\n    float slice1 = ceil(blueIndex);\n    float blend = blueIndex - slice0;\n    float redIndex = color.r * maxIndex;\n    float greenIndex = color.g * maxIndex;\n    float tilesPerRow = floor(uLutSize.x / dim + 0.5);\n    float tilesPerColumn = floor(uLutSize.y / dim + 0.5);\n    if (tilesPerRow < 1.0 || tilesPerColumn < 1.0) {\n        fragColor = src;\n        return;\n    }\n    float tileX0 = mod(slice0, tilesPerRow);\n    float tileY0 = floor(slice0 / tilesPerRow);\n    float tileX1 = mod(slice1, tilesPerRow);\n    float tileY1 = floor(slice1 / tilesPerRow);\n    vec2 p0 = vec2(tileX0 * dim + redIndex + 0.5, tileY0 * dim + greenIndex + 0.5) / uLutSize;\n    vec2 p1 = vec2(tileX1 * dim + redIndex + 0.5, tileY1 * dim + greenIndex + 0.5) / uLutSize;\n    vec3 mapped0 = texture(uLut, p0).rgb;\n    vec3 mapped1 = texture(uLut, p1).rgb;\n    vec3 mapped = mix(mapped0, mapped1, blend);\n    vec3 styled = recoverResidualHighlightAfterLut(mix(\n        src.rgb, mapped, clamp(uIntensity, 0.0, 1.0)\n    ), color);\n    fragColor = vec4(styled, src.a);\n}\n"
        )
        // The framebuffer name is only generated and stored here. No attachment is made.
        val framebuffers = IntArray(1)
        GLES20.glGenFramebuffers(1, framebuffers, 0)
        sources.framebuffer = framebuffers[0]
        // createPrograms runs while the same context is current and after the shared framebuffer
        // exists.
        val frame = RawOutputPasses()
        frame.createPrograms()
        // The three fields are assigned only after every step above has returned. Because
        // initialized is set after them, a true value at that moment means all three are non-null.
        pipeline = eglPipeline
        shaderSources = sources
        framePass = frame
        initialized.set(true)
    }
}
