/*
 * Process-wide holder for one GL context, the effect passes and output renderer built in it, and
 * textures uploaded from bitmaps. initialize sets up the context and makes it current, then
 * compiles seven effect programs into a GlEffectPasses and generates its framebuffer. It then
 * builds the output renderer's programs, assigns the fields, and only then sets the initialized
 * flag. textureFor and release map bitmaps to textures by identity, and drawToBitmap reads a
 * framebuffer back into a bitmap for a stage listener. Every GL call here needs the context
 * current on the calling thread.
 */
package gpu.raw

import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.opengl.GLES20
import ai.ellalin.lumaq.diagnostics.DiagnosticThreadFactory
import app.devicemodel.RelightSyncHelper
import java.io.IOException
import java.util.IdentityHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object RenderResources {
    /**
     * Null until initialize completes.
     */
    var glContext: RelightSyncHelper? = null
    @JvmField
    var effectPasses: GlEffectPasses? = null
    @JvmField
    var lutRenderer: RawOutputPasses? = null
    /**
     * One worker thread, so tasks submitted here run one at a time in submission order.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor(DiagnosticThreadFactory(10))
    /**
     * Set only as the last step of initialize, so true means the three fields above are assigned.
     */
    val initialized = AtomicBoolean(false)
    /**
     * Keys are compared by reference, not equals, so two distinct bitmaps with identical pixels
     * get separate textures. The map holds each bitmap strongly until release removes it.
     */
    val bitmapIds = IdentityHashMap<Bitmap, Int>()
    /**
     * Color space passed to the read-back in drawToBitmap.
     */
    @JvmField
    val displayP3ColorSpace: ColorSpace = ColorSpace.get(ColorSpace.Named.DISPLAY_P3)

    // Reuses the texture already created for the same bitmap instance.
    @JvmStatic
    fun textureFor(bitmap: Bitmap): Int {
        bitmapIds[bitmap]?.let { return it }
        // On a miss the bitmap is uploaded as an RGBA16F texture, and its handle is stored before
        // it is returned, so later calls for the same instance skip the upload.
        return GpuDngDevelopHelper.uploadRgba16fBitmap(bitmap).also { bitmapIds[bitmap] = it }
    }

    /** Deletes the texture uploaded for [bitmap], if any; a later textureFor uploads it again. */
    @JvmStatic
    fun release(bitmap: Bitmap?) {
        // A null bitmap returns before touching the map. Removing the entry before deleting means
        // each upload's texture is deleted at most once.
        bitmapIds.remove(bitmap ?: return)?.let { GLES20.glDeleteTextures(1, intArrayOf(it), 0) }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun drawToBitmap(onStage: StageListener?, stage: EffectStage, framebuffer: Int, width: Int, height: Int) {
        if (onStage == null) return
        // A new bitmap is made on each call from the given framebuffer and size, tagged with the
        // Display P3 space held above.
        val bitmap = GpuDngDevelopHelper.readRgba16fFramebuffer(framebuffer, width, height, displayP3ColorSpace)
        try {
            onStage.onStage(stage, bitmap)
        } finally {
            bitmap.recycle()
        }
    }

    @JvmStatic
    fun initialize() {
        // Returns early once an earlier call has finished.
        if (initialized.get()) return
        // The context is made current on the calling thread, so every program and the framebuffer
        // below belong to it, and later GL work must run where it is current.
        val context = RelightSyncHelper(8)
        RelightSyncHelper.setUpEgl(context)
        context.makeCurrent()
        // Filled field by field below; it is published only once every program and the framebuffer
        // exist.
        val passes = GlEffectPasses()
        // The center sample is weighted 0.6, and two samples rotated by +0.0025 and −0.0025 rad
        // about the image center are weighted 0.2 each, so the weights sum to 1. The offset grows
        // with the distance from the center: at a corner, radius √2 in centered units, each sample
        // moves about 0.0035 centered units (≈0.0018 in UV), and at the center it does not move.
        passes.spinProgram = GlEffectPasses.createProgram(
            """
            #version 300 es
            precision highp float;
            uniform sampler2D uSource;
            in vec2 vTexCoord;
            out vec4 fragColor;

            void main() {
                vec2 uv = vTexCoord;
                vec2 centered = uv * 2.0 - 1.0;
                float spinAngle = 0.0025;
                float s = sin(spinAngle);
                float c = cos(spinAngle);

                vec2 rotatedA = vec2(c * centered.x - s * centered.y, s * centered.x + c * centered.y);
                vec2 rotatedB = vec2(c * centered.x + s * centered.y, -s * centered.x + c * centered.y);
                vec2 uvA = rotatedA * 0.5 + 0.5;
                vec2 uvB = rotatedB * 0.5 + 0.5;

                vec4 center = texture(uSource, uv);
                vec4 a = texture(uSource, uvA);
                vec4 b = texture(uSource, uvB);
                fragColor = center * 0.6 + a * 0.2 + b * 0.2;
            }

            """.trimIndent(),
        )
        // For grain ≤ 0.5 the soft light darkens by (1 − 2·grain)·base·(1 − base); above 0.5 it
        // lightens toward sqrt(base), or toward a cubic when base ≤ 0.25. The two curves meet at
        // 0.25, where both give 0.5. Base 0.25 with grain 0 gives 0.25 − 0.25 × 0.75 = 0.0625. The
        // grain is sampled with v flipped, and the result is clamped while keeping the source
        // alpha.
        passes.grainProgram = GlEffectPasses.createProgram(
            """
            #version 300 es
            precision highp float;
            uniform sampler2D uSource;
            uniform sampler2D uGrain;
            uniform vec2 uTexSize;
            uniform float uGrainOpacity;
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
                // iOS/Mac debug renderer 以 flipY=true 加载 grain_ccdr，再用
                // CGAffineTransform(scaleX:smax,y:smax) 拉伸覆盖 image extent
                // (CCDRPipeline.swift:927-929 / DedicatedDebugRenderer.applyCCDRSoftLight)。
                // Android texture data 是 Bitmap 顶行起始；这里显式翻转 Y，避免 grain 局部
                // 纹理倒置导致高饱和红色块的 soft-light 结果偏离 iOS。
                vec3 base = clamp(src.rgb, 0.0, 1.0);
                vec3 grain = clamp(texture(uGrain, vec2(vTexCoord.x, 1.0 - vTexCoord.y)).rgb, 0.0, 1.0);
                vec3 sl = vec3(
                    softLightChannel(base.r, grain.r),
                    softLightChannel(base.g, grain.g),
                    softLightChannel(base.b, grain.b)
                );
                vec3 result = mix(src.rgb, sl, clamp(uGrainOpacity, 0.0, 1.0));
                fragColor = vec4(clamp(result, 0.0, 1.0), src.a);
            }

            """.trimIndent(),
        )
        // Writes each source texel unchanged into the target, for a plain copy through the pass
        // machinery.
        passes.copyProgram = GlEffectPasses.createProgram(
            """
            #version 300 es
            precision highp float;
            uniform sampler2D uSource;
            in vec2 vTexCoord;
            out vec4 fragColor;

            void main() {
                fragColor = texture(uSource, vTexCoord);
            }

            """.trimIndent(),
        )
        // 可分离 1D 高斯：uDirection 选择横向 (1,0) 或纵向 (0,1) 卷积。
        passes.blurProgram = GlEffectPasses.createProgram(
            """
            #version 300 es
            precision highp float;
            uniform sampler2D uSource;
            uniform vec2 uTexel;       // (1/width, 1/height) of source texture (proxy)
            uniform vec2 uDirection;   // (1, 0) or (0, 1)
            uniform float uSigma;      // = inputRadius (CI: sigma = R)
            in vec2 vTexCoord;
            out vec4 fragColor;

            void main() {
                float sigma = max(uSigma, 0.0001);
                float twoSigmaSq = 2.0 * sigma * sigma;
                // Sample stride = sigma/3 px → 6 taps reach ~2σ each side.
                float stridePx = max(sigma / 3.0, 0.5);
                vec2 stepUv = uDirection * uTexel * stridePx;
                vec3 sum = texture(uSource, vTexCoord).rgb;
                float wsum = 1.0;
                for (int i = 1; i <= 6; i++) {
                    float fi = float(i);
                    // Weight at sample position fi*stride px from center.
                    float dx = fi * stridePx;
                    float w = exp(-(dx * dx) / twoSigmaSq);
                    sum += texture(uSource, vTexCoord + stepUv * fi).rgb * w;
                    sum += texture(uSource, vTexCoord - stepUv * fi).rgb * w;
                    wsum += w * 2.0;
                }
                fragColor = vec4(sum / wsum, 1.0);
            }

            """.trimIndent(),
        )
        // Bicubic 上采样：取 4x4 邻域 × Mitchell-Netravali 权重 (B=0, C=0.75)。
        passes.upscaleProgram = GlEffectPasses.createProgram(
            """
            #version 300 es
            precision highp float;
            uniform sampler2D uSource;
            uniform vec2 uSourceSize; // 源（小图）的像素尺寸
            in vec2 vTexCoord;
            out vec4 fragColor;

            float weight(float x) {
                // Mitchell-Netravali (B=0, C=0.75)，B/C 代入后展开。
                //   |x| < 1: 1.25|x|^3 - 2.25|x|^2 + 1
                //   1 ≤ |x| < 2: -0.75|x|^3 + 3.75|x|^2 - 6|x| + 3
                float ax = abs(x);
                if (ax < 1.0) {
                    return 1.25 * ax * ax * ax - 2.25 * ax * ax + 1.0;
                } else if (ax < 2.0) {
                    return -0.75 * ax * ax * ax + 3.75 * ax * ax - 6.0 * ax + 3.0;
                }
                return 0.0;
            }

            void main() {
                vec2 srcCoord = vTexCoord * uSourceSize - 0.5;
                vec2 srcFloor = floor(srcCoord);
                vec2 frac = srcCoord - srcFloor;
                vec3 sum = vec3(0.0);
                float wsum = 0.0;
                for (int j = -1; j <= 2; j++) {
                    for (int i = -1; i <= 2; i++) {
                        vec2 sp = (srcFloor + vec2(float(i), float(j)) + 0.5) / uSourceSize;
                        float w = weight(float(i) - frac.x) * weight(float(j) - frac.y);
                        sum += texture(uSource, sp).rgb * w;
                        wsum += w;
                    }
                }
                fragColor = vec4(sum / max(wsum, 1e-5), 1.0);
            }

            """.trimIndent(),
        )
        // Screen 混合的 Glow：result = 1 - (1 - base) * (1 - blend)，其中 blend 先按 glowOpacity 缩放。
        passes.glowProgram = GlEffectPasses.createProgram(
            """
            #version 300 es
            precision highp float;
            uniform sampler2D uBase;
            uniform sampler2D uGlow;
            uniform float uGlowOpacity;
            in vec2 vTexCoord;
            out vec4 fragColor;

            void main() {
                vec3 base = clamp(texture(uBase, vTexCoord).rgb, 0.0, 1.0);
                vec3 glow = clamp(texture(uGlow, vTexCoord).rgb, 0.0, 1.0);
                // CIScreenBlendMode: result = 1 - (1 - base) * (1 - blend), with blend
                // alpha-weighted (alphaMatrix above scales A to glowOpacity).
                vec3 weighted = glow * clamp(uGlowOpacity, 0.0, 1.0);
                vec3 screened = 1.0 - (1.0 - base) * (1.0 - weighted);
                fragColor = vec4(clamp(screened, 0.0, 1.0), 1.0);
            }

            """.trimIndent(),
        )
        // 3D LUT（平铺在 2D 纹理中的切片）查找，之后可选地修复高光偏洋红。
        passes.lutProgram = GlEffectPasses.createProgram(
            """
            #version 300 es
            precision highp float;
            uniform sampler2D uSource;
            uniform sampler2D uLut;
            uniform vec2 uLutSize;
            uniform float uLutDimension;
            uniform float uIntensity;
            in vec2 vTexCoord;
            out vec4 fragColor;

            uniform int uHighlightMagentaRecoveryEnabled;

            vec3 recoverDualChannelHighlight(vec3 color) {
                if (uHighlightMagentaRecoveryEnabled == 0) return color;
                float redBlueFloor = min(color.r, color.b);
                float redBlueDifference = abs(color.r - color.b);
                float greenDeficit = redBlueFloor - color.g;
                float highlightWeight = smoothstep(0.86, 0.93, redBlueFloor);
                float validGreenWeight = smoothstep(0.32, 0.48, color.g);
                float deficitWeight = smoothstep(0.18, 0.30, greenDeficit);
                float pairedWeight = 1.0 - smoothstep(0.12, 0.25, redBlueDifference);
                float recoveryWeight = clamp(
                    highlightWeight * validGreenWeight * deficitWeight * pairedWeight,
                    0.0,
                    1.0
                );
                return vec3(color.r, mix(color.g, redBlueFloor, recoveryWeight), color.b);
            }

            vec3 recoverResidualHighlightAfterLut(vec3 color, vec3 sourceColor) {
                if (uHighlightMagentaRecoveryEnabled == 0) return color;
                float redBlueFloor = min(color.r, color.b);
                float redBlueDifference = abs(color.r - color.b);
                float greenDeficit = redBlueFloor - color.g;
                float highlightWeight = smoothstep(0.82, 0.88, redBlueFloor);
                float validGreenWeight = smoothstep(0.45, 0.65, color.g);
                float deficitWeight = smoothstep(0.04, 0.08, greenDeficit);
                float pairedWeight = 1.0 - smoothstep(0.08, 0.20, redBlueDifference);
                float boundaryWeight = highlightWeight * validGreenWeight * deficitWeight * pairedWeight;
                float severeWeight = smoothstep(0.78, 0.84, redBlueFloor)
                    * smoothstep(0.32, 0.55, color.g)
                    * smoothstep(0.14, 0.18, greenDeficit)
                    * (1.0 - smoothstep(0.10, 0.18, redBlueDifference));
                float sourceGreenDeficit = max(min(sourceColor.r, sourceColor.b) - sourceColor.g, 0.0);
                float introducedGreenDeficit = greenDeficit - sourceGreenDeficit;
                float sourceNeutralWeight = 1.0 - smoothstep(0.06, 0.14, sourceGreenDeficit);
                float introducedDeficitWeight = smoothstep(0.04, 0.10, introducedGreenDeficit);
                float sourceRedBlueFloor = min(sourceColor.r, sourceColor.b);
                float sourceRedBlueDifference = abs(sourceColor.r - sourceColor.b);
                float sourceClipWeight = smoothstep(0.98, 0.995, max(sourceColor.r, sourceColor.b))
                    * smoothstep(0.90, 0.96, sourceRedBlueFloor)
                    * smoothstep(0.40, 0.60, sourceColor.g)
                    * smoothstep(0.14, 0.22, sourceGreenDeficit)
                    * (1.0 - smoothstep(0.08, 0.16, sourceRedBlueDifference));
                float artifactWeight = max(
                    max(sourceNeutralWeight, introducedDeficitWeight),
                    sourceClipWeight
                );
                float recoveryWeight = clamp(
                    1.0 - (1.0 - boundaryWeight) * (1.0 - severeWeight),
                    0.0,
                    1.0
                ) * artifactWeight;
                vec3 recovered = vec3(
                    color.r,
                    mix(color.g, redBlueFloor, recoveryWeight),
                    color.b
                );
                return mix(recovered, vec3(max(color.r, color.b)), severeWeight * artifactWeight);
            }


            void main() {
                vec4 src = texture(uSource, vTexCoord);
                vec3 color = clamp(src.rgb, 0.0, 1.0);
                float dim = floor(uLutDimension + 0.5);
                if (dim < 2.0) {
                    fragColor = src;
                    return;
                }
                float maxIndex = dim - 1.0;
                float blueIndex = color.b * maxIndex;
                float slice0 = floor(blueIndex);
                float slice1 = ceil(blueIndex);
                float blend = blueIndex - slice0;
                float redIndex = color.r * maxIndex;
                float greenIndex = color.g * maxIndex;
                float tilesPerRow = floor(uLutSize.x / dim + 0.5);
                float tilesPerColumn = floor(uLutSize.y / dim + 0.5);
                if (tilesPerRow < 1.0 || tilesPerColumn < 1.0) {
                    fragColor = src;
                    return;
                }
                float tileX0 = mod(slice0, tilesPerRow);
                float tileY0 = floor(slice0 / tilesPerRow);
                float tileX1 = mod(slice1, tilesPerRow);
                float tileY1 = floor(slice1 / tilesPerRow);
                vec2 p0 = vec2(tileX0 * dim + redIndex + 0.5, tileY0 * dim + greenIndex + 0.5) / uLutSize;
                vec2 p1 = vec2(tileX1 * dim + redIndex + 0.5, tileY1 * dim + greenIndex + 0.5) / uLutSize;
                vec3 mapped0 = texture(uLut, p0).rgb;
                vec3 mapped1 = texture(uLut, p1).rgb;
                vec3 mapped = mix(mapped0, mapped1, blend);
                vec3 styled = recoverResidualHighlightAfterLut(mix(
                    src.rgb, mapped, clamp(uIntensity, 0.0, 1.0)
                ), color);
                fragColor = vec4(styled, src.a);
            }

            """.trimIndent(),
        )
        // Generated only after every program has compiled and linked. A shader error throws out of
        // initialize before this point, leaving the fields and flag unset, so a later call starts
        // over.
        IntArray(1).also {
            GLES20.glGenFramebuffers(1, it, 0)
            passes.framebuffer = it[0]
        }
        // Its programs are created while the new context is still current.
        val outputRenderer = RawOutputPasses()
        outputRenderer.createPrograms()
        // The fields are assigned only after every step above has succeeded.
        glContext = context
        effectPasses = passes
        lutRenderer = outputRenderer
        // Set last. A thread that reads true after this volatile write also sees the field
        // assignments made before it.
        initialized.set(true)
    }

}
