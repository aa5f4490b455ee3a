/*
 * Holds the process-wide state for the STREET_R passes: a context object, a GlPassRenderer and a
 * RawOutputPasses, built once by initialize. initialize makes the context current on the calling
 * thread, compiles the LUT, vignette and passthrough programs, creates the shared framebuffer, and
 * only then publishes all three objects and sets the flag. uploadLut turns a 64-cube float array
 * into a 3D texture and reuses that texture when the same array instance comes back. The three
 * GLSL sources at the end are the fragment shaders compiled here.
 */
package gpu.raw

import android.opengl.GLES20
import ai.ellalin.lumaq.diagnostics.DiagnosticThreadFactory
import app.camera3.DeferredValueSupplier
import app.devicemodel.RelightSyncHelper
import java.util.IdentityHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

internal object StreetRRuntime {
    var context: RelightSyncHelper? = null
    @JvmField
    var renderer: GlPassRenderer? = null
    @JvmField
    var pipeline: RawOutputPasses? = null
    /**
     * Set only after every object below is fully built, so a throw during setup leaves it false
     * and renderer and pipeline null.
     */
    val initialized = AtomicBoolean(false)
    /**
     * Keyed by array identity: two arrays with equal contents upload two textures, and writing
     * into a cached array does not refresh its texture.
     */
    val lutTextureCache = IdentityHashMap<FloatArray, Int>()
    /**
     * One worker thread runs submitted tasks one after another in submission order.
     */
    val renderExecutor: ExecutorService =
        Executors.newSingleThreadExecutor(
            DiagnosticThreadFactory(14),
        )
    /**
     * Built on the first read of value and kept afterwards; Kotlin's default lazy mode
     * synchronizes that first computation.
     */
    @JvmField
    val deferredValue = lazy(DeferredValueSupplier(4))

    @JvmStatic
    fun initialize() {
        // Returns early once a previous call has finished setup.
        if (initialized.get()) return

        // makeCurrent runs before any GLES call below, since shader compilation and framebuffer
        // creation need a current context on this thread.
        val ctx = RelightSyncHelper(8).apply {
            RelightSyncHelper.setUpEgl(this)
            makeCurrent()
        }

        val passRenderer = GlPassRenderer().apply {
            program = GlPassRenderer.createProgram(STREET_R_LUT_SHADER)
            vignetteProgram = GlPassRenderer.createProgram(STREET_R_VIGNETTE_SHADER)
            passthroughProgram = GlPassRenderer.createProgram(STREET_R_PASSTHROUGH_SHADER)
            val fbos = IntArray(1)
            GLES20.glGenFramebuffers(1, fbos, 0)
            framebuffer = fbos[0]
        }

        val passes = RawOutputPasses().apply {
            createPrograms()
        }

        // Assigned after all compilation, so renderer is never published with program names still
        // 0.
        context = ctx
        renderer = passRenderer
        pipeline = passes
        initialized.set(true)
    }

    @JvmStatic
    fun uploadLut(
        cubeData: FloatArray,
        dimension: Int,
    ): Int {
        // Only 64 is accepted; the size check below then requires 64 * 64 * 64 * 3 = 786,432
        // floats, three per lattice point.
        require(dimension == 64) {
            "StreetR requires a 64³ LUT"
        }
        require(cubeData.size == dimension * dimension * dimension * 3) {
            "StreetR LUT payload must contain ${dimension * dimension * dimension * 3} floats"
        }
        // 按数组实例缓存已上传的 3D LUT 纹理
        return lutTextureCache.getOrPut(cubeData) {
            // Runs only on a cache miss; the returned texture name is stored and handed back for
            // later calls with this array.
            GpuDngDevelopHelper.create3dLutTexture(cubeData, dimension)
        }
    }
}

/**
 * Clamps the source to [0, 1] and looks it up in the 3D LUT, mapping 0 to 0.5/64 and 1 to 63.5/64
 * so the ends land on the first and last texel centers; dim is floored at 2 to keep that division
 * finite. The result then goes through recoverResidualHighlightAfterLut with the pre-LUT color:
 * with recovery on, a neutral source mapped to (0.95, 0.85, 0.95) gets boundary weight 1 and
 * severe weight 0, so green is pulled to 0.95. With the flag at 0 the LUT output passes unchanged;
 * alpha always comes from the source.
 */
private const val STREET_R_LUT_SHADER =
    "#version 300 es\nprecision highp float;\nprecision highp sampler3D;\nuniform sampler2D uSource;\nuniform sampler3D uLut;\nuniform float uLutDim;\nin vec2 vTexCoord;\nout vec4 fragColor;\n\nuniform int uHighlightMagentaRecoveryEnabled;\n\nvec3 recoverDualChannelHighlight(vec3 color) {\n    if (uHighlightMagentaRecoveryEnabled == 0) return color;\n    float redBlueFloor = min(color.r, color.b);\n    float redBlueDifference = abs(color.r - color.b);\n    float greenDeficit = redBlueFloor - color.g;\n    float highlightWeight = smoothstep(0.86, 0.93, redBlueFloor);\n    float validGreenWeight = smoothstep(0.32, 0.48, color.g);\n    float deficitWeight = smoothstep(0.18, 0.30, greenDeficit);\n    float pairedWeight = 1.0 - smoothstep(0.12, 0.25, redBlueDifference);\n    float recoveryWeight = clamp(\n        highlightWeight * validGreenWeight * deficitWeight * pairedWeight,\n        0.0,\n        1.0\n    );\n    return vec3(color.r, mix(color.g, redBlueFloor, recoveryWeight), color.b);\n}\n\nvec3 recoverResidualHighlightAfterLut(vec3 color, vec3 sourceColor) {\n    if (uHighlightMagentaRecoveryEnabled == 0) return color;\n    float redBlueFloor = min(color.r, color.b);\n    float redBlueDifference = abs(color.r - color.b);\n    float greenDeficit = redBlueFloor - color.g;\n    float highlightWeight = smoothstep(0.82, 0.88, redBlueFloor);\n    float validGreenWeight = smoothstep(0.45, 0.65, color.g);\n    float deficitWeight = smoothstep(0.04, 0.08, greenDeficit);\n    float pairedWeight = 1.0 - smoothstep(0.08, 0.20, redBlueDifference);\n    float boundaryWeight = highlightWeight * validGreenWeight * deficitWeight * pairedWeight;\n    float severeWeight = smoothstep(0.78, 0.84, redBlueFloor)\n        * smoothstep(0.32, 0.55, color.g)\n        * smoothstep(0.14, 0.18, greenDeficit)\n        * (1.0 - smoothstep(0.10, 0.18, redBlueDifference));\n    float sourceGreenDeficit = max(min(sourceColor.r, sourceColor.b) - sourceColor.g, 0.0);\n    float introducedGreenDeficit = greenDeficit - sourceGreenDeficit;\n    float sourceNeutralWeight = 1.0 - smoothstep(0.06, 0.14, sourceGreenDeficit);\n    float introducedDeficitWeight = smoothstep(0.04, 0.10, introducedGreenDeficit);\n    float sourceRedBlueFloor = min(sourceColor.r, sourceColor.b);\n    float sourceRedBlueDifference = abs(sourceColor.r - sourceColor.b);\n    float sourceClipWeight = smoothstep(0.98, 0.995, max(sourceColor.r, sourceColor.b))\n        * smoothstep(0.90, 0.96, sourceRedBlueFloor)\n        * smoothstep(0.40, 0.60, sourceColor.g)\n        * smoothstep(0.14, 0.22, sourceGreenDeficit)\n        * (1.0 - smoothstep(0.08, 0.16, sourceRedBlueDifference));\n    float artifactWeight = max(\n        max(sourceNeutralWeight, introducedDeficitWeight),\n        sourceClipWeight\n    );\n    float recoveryWeight = clamp(\n        1.0 - (1.0 - boundaryWeight) * (1.0 - severeWeight),\n        0.0,\n        1.0\n    ) * artifactWeight;\n    vec3 recovered = vec3(\n        color.r,\n        mix(color.g, redBlueFloor, recoveryWeight),\n        color.b\n    );\n    return mix(recovered, vec3(max(color.r, color.b)), severeWeight * artifactWeight);\n}\n\n\nvoid main() {\n    vec4 src = texture(uSource, vTexCoord);\n    vec3 color = clamp(src.rgb, 0.0, 1.0);\n    // CIColorCubeWithColorSpace \u4e09\u7ebf\u6027\u7b49\u4ef7\uff1a\u628a [0,1] \u6620\u5c04\u5230 cube \u5185 N-1 \u4e2a\u91c7\u6837\u683c\u70b9\n    // \u4e2d\u5fc3\uff0c\u518d\u4ea4\u7ed9 sampler3D GL_LINEAR \u505a\u4e09\u7ebf\u6027\u63d2\u503c\u3002\n    float dim = max(uLutDim, 2.0);\n    vec3 coord = color * ((dim - 1.0) / dim) + (0.5 / dim);\n    vec3 mapped = texture(uLut, coord).rgb;\n    fragColor = vec4(recoverResidualHighlightAfterLut(mapped, color), src.a);\n}\n"

/**
 * Scales RGB by a radial falloff: r is the distance from the center in half-shorter-side units,
 * the quartic gives 0.98735 at r = 1, and uResponseScale 0.4 turns that into a factor of about
 * 0.99494, roughly 0.5% darker. The result is clamped to [0, 1] and alpha is kept.
 */
private const val STREET_R_VIGNETTE_SHADER =
    "#version 300 es\nprecision highp float;\nuniform sampler2D uSource;\nuniform vec2 uAspectScale;\nuniform float uResponseScale;\nin vec2 vTexCoord;\nout vec4 fragColor;\n\n// tools/fit_ci_vignette.swift records the normalized Core Image radial response. The Android\n// polynomial response is stronger than CIVignette(0.1, 0), so the locked parameter-derived\n// scale for that public call is 0.4 (see docs/android_fxnr_ccdr_grdr_ios_1to1_plan.md).\nvoid main() {\n    vec4 src = texture(uSource, vTexCoord);\n    float r = length((vTexCoord - 0.5) * 2.0 * uAspectScale);\n    float r2 = r * r;\n    float r3 = r2 * r;\n    float r4 = r2 * r2;\n    float fittedFactor = 0.99994767\n                 + 0.00538801 * r\n                 + (-0.03140686) * r2\n                 + 0.02123828 * r3\n                 + (-0.00781393) * r4;\n    float factor = 1.0 + uResponseScale * (fittedFactor - 1.0);\n    fragColor = vec4(clamp(src.rgb * factor, 0.0, 1.0), src.a);\n}\n"

/**
 * main writes the source color clamped to [0, 1] and keeps its alpha, so values already in that
 * range pass through the fixed quad unchanged.
 */
private const val STREET_R_PASSTHROUGH_SHADER =
    "#version 300 es\nprecision highp float;\nuniform sampler2D uSource;\nin vec2 vTexCoord;\nout vec4 fragColor;\n\nuniform int uHighlightMagentaRecoveryEnabled;\n\nvec3 recoverDualChannelHighlight(vec3 color) {\n    if (uHighlightMagentaRecoveryEnabled == 0) return color;\n    float redBlueFloor = min(color.r, color.b);\n    float redBlueDifference = abs(color.r - color.b);\n    float greenDeficit = redBlueFloor - color.g;\n    float highlightWeight = smoothstep(0.86, 0.93, redBlueFloor);\n    float validGreenWeight = smoothstep(0.32, 0.48, color.g);\n    float deficitWeight = smoothstep(0.18, 0.30, greenDeficit);\n    float pairedWeight = 1.0 - smoothstep(0.12, 0.25, redBlueDifference);\n    float recoveryWeight = clamp(\n        highlightWeight * validGreenWeight * deficitWeight * pairedWeight,\n        0.0,\n        1.0\n    );\n    return vec3(color.r, mix(color.g, redBlueFloor, recoveryWeight), color.b);\n}\n\nvec3 recoverResidualHighlightAfterLut(vec3 color, vec3 sourceColor) {\n    if (uHighlightMagentaRecoveryEnabled == 0) return color;\n    float redBlueFloor = min(color.r, color.b);\n    float redBlueDifference = abs(color.r - color.b);\n    float greenDeficit = redBlueFloor - color.g;\n    float highlightWeight = smoothstep(0.82, 0.88, redBlueFloor);\n    float validGreenWeight = smoothstep(0.45, 0.65, color.g);\n    float deficitWeight = smoothstep(0.04, 0.08, greenDeficit);\n    float pairedWeight = 1.0 - smoothstep(0.08, 0.20, redBlueDifference);\n    float boundaryWeight = highlightWeight * validGreenWeight * deficitWeight * pairedWeight;\n    float severeWeight = smoothstep(0.78, 0.84, redBlueFloor)\n        * smoothstep(0.32, 0.55, color.g)\n        * smoothstep(0.14, 0.18, greenDeficit)\n        * (1.0 - smoothstep(0.10, 0.18, redBlueDifference));\n    float sourceGreenDeficit = max(min(sourceColor.r, sourceColor.b) - sourceColor.g, 0.0);\n    float introducedGreenDeficit = greenDeficit - sourceGreenDeficit;\n    float sourceNeutralWeight = 1.0 - smoothstep(0.06, 0.14, sourceGreenDeficit);\n    float introducedDeficitWeight = smoothstep(0.04, 0.10, introducedGreenDeficit);\n    float sourceRedBlueFloor = min(sourceColor.r, sourceColor.b);\n    float sourceRedBlueDifference = abs(sourceColor.r - sourceColor.b);\n    float sourceClipWeight = smoothstep(0.98, 0.995, max(sourceColor.r, sourceColor.b))\n        * smoothstep(0.90, 0.96, sourceRedBlueFloor)\n        * smoothstep(0.40, 0.60, sourceColor.g)\n        * smoothstep(0.14, 0.22, sourceGreenDeficit)\n        * (1.0 - smoothstep(0.08, 0.16, sourceRedBlueDifference));\n    float artifactWeight = max(\n        max(sourceNeutralWeight, introducedDeficitWeight),\n        sourceClipWeight\n    );\n    float recoveryWeight = clamp(\n        1.0 - (1.0 - boundaryWeight) * (1.0 - severeWeight),\n        0.0,\n        1.0\n    ) * artifactWeight;\n    vec3 recovered = vec3(\n        color.r,\n        mix(color.g, redBlueFloor, recoveryWeight),\n        color.b\n    );\n    return mix(recovered, vec3(max(color.r, color.b)), severeWeight * artifactWeight);\n}\n\n\nvoid main() {\n    vec4 src = texture(uSource, vTexCoord);\n    fragColor = vec4(clamp(src.rgb, 0.0, 1.0), src.a);\n}\n"
