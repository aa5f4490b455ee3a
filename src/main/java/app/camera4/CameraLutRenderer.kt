/*
 * Renders the camera preview through a 3D colour lookup table with OpenGL ES 3.0, using one of two
 * pipelines that share a fullscreen quad, a LUT texture and the output size. The YUV pipeline
 * copies planes of FrameLease objects taken from the view's frame mailbox into red or red-green
 * textures and converts them to RGB in the shader. The OES pipeline instead samples a
 * SurfaceTexture through an external texture. initYuvPipeline must run first on a current EGL
 * context because it builds the quad, textures and clear colour, and it starts the OES pipeline
 * when enabled; drawFrame then picks a pipeline per call, and release tears everything down. Both
 * paths ask the view's white-balance validator before drawing and log metrics and colour-space
 * changes through Logger.
 */
package app.camera4

import ai.ellalin.lumaq.ui.camera.CameraLutPreviewView
import android.graphics.SurfaceTexture
import android.hardware.DataSpace
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLES20.GL_CLAMP_TO_EDGE
import android.opengl.GLES20.GL_LINEAR
import android.opengl.GLES20.GL_TEXTURE_MAG_FILTER
import android.opengl.GLES20.GL_TEXTURE_MIN_FILTER
import android.opengl.GLES20.GL_TEXTURE_WRAP_S
import android.opengl.GLES20.GL_TEXTURE_WRAP_T
import android.opengl.GLES30
import android.os.Build
import android.util.Log
import android.view.Surface
import app.camera.CaptureMetrics
import app.camera.FrameLease
import app.camera3.TaskRunnable
import androidx.media3.common.util.f_2
import app.platform.ComposeNodeHelper
import app.util.Logger
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import java.util.Arrays
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds the GL handles and per-frame state for one preview view; every method that issues GL calls
 * needs the view's EGL context current on the calling thread.
 */
internal class CameraLutRenderer(@JvmField val view: CameraLutPreviewView) {
    /**
     * Gates the OES pipeline: initOesPipeline does nothing while false, initYuvPipeline starts OES
     * only when true, and a failed OES setup sets it back to false.
     */
    @JvmField var enabled = false
    /**
     * Incremented for each SurfaceTexture created, so every CameraInputSurface, frame listener and
     * posted TaskRunnable carries a distinct generation that pendingGeometry and
     * releaseStaleSurface are matched against.
     */
    private var surfaceGeneration: Long = 0
    /**
     * The live OES input; while non-null, initOesPipeline builds no other, and drawFrame latches
     * images from it.
     */
    @JvmField var currentFrame: CameraInputSurface? = null
    /**
     * Surfaces parked by clearSurface while a cameraInputSurfaceListener exists, keyed by
     * generation until releaseStaleSurface frees them; every access synchronizes on the map
     * itself.
     */
    private val surfaceFrames = mutableMapOf<Long, CameraInputSurface>()
    @JvmField var dualProgram = 0
    private var oesProgram = 0
    private var quadVao = 0
    private var quadVbo = 0
    private var yTexture = 0
    private var uTexture = 0
    private var vTexture = 0
    private var uvTexture = 0
    private var lutTexture = 0
    private var oesTexture = 0
    /**
     * Set to true when a new image is ready and consumed by drawFrame with compareAndSet, so one
     * arrival causes at most one latch.
     */
    @JvmField val frameAvailable = AtomicBoolean(false)
    /**
     * Column-major 4x4 producer transform read right after each latch and combined with the crop
     * in drawOesFrame.
     */
    private val surfaceTransform = FloatArray(16)
    /**
     * Becomes true on the first latch and is reset only by clearSurface.
     */
    private var frameUpdated = false
    /**
     * A frame held back when the validator answered WaitForCurrentFrame; it stays open until it is
     * drawn, skipped or closed by releaseSurfaceFrame.
     */
    private var pendingYuvFrame: FrameLease? = null
    /**
     * DataSpace of the last latched OES image, 0 below API 33 or after clearSurface; it is only
     * passed to logPreviewColorSpace.
     */
    private var dataSpace = 0
    /**
     * Geometry for the OES surface; the OES path draws only when its generation equals the live
     * surface's.
     */
    @JvmField var pendingGeometry: CameraInputConfig? = null
    /**
     * Drawable size in pixels; it starts at 1, and heights are coerced to at least 1 before
     * dividing, so the target aspect never divides by zero.
     */
    @JvmField var outputWidth = 1
    @JvmField var outputHeight = 1
    /**
     * requestGeneration whose LUT currently sits in lutTexture; -1 forces an upload on the next
     * draw.
     */
    @JvmField var lastSourceId = -1L
    /**
     * Size the Y, U, V and UV textures were last allocated for; 0 forces allocation on the next
     * upload.
     */
    private var planeWidth = 0
    private var planeHeight = 0
    /**
     * Uniform locations of the YUV program; -1 means not found, and GL ignores a glUniform call on
     * location -1.
     */
    private var strengthLocation = -1
    private var rotationLocation = -1
    private var mirroredLocation = -1
    private var sourceAspectLocation = -1
    private var targetAspectLocation = -1
    private var yLocation = -1
    private var uLocation = -1
    private var vLocation = -1
    private var uvLocation = -1
    private var lutLocation = -1
    private var interleavedChromaLocation = -1
    private var interleavedChromaVuLocation = -1
    private var highlightMagentaRecoveryLocation = -1
    private var whiteBalanceLocation = -1
    private var cameraColorSpaceLocation = -1
    private var yuvEncodingLocation = -1
    /**
     * Uniform locations of the OES program, with the same -1 convention.
     */
    private var oesStrengthLocation = -1
    private var oesCameraLocation = -1
    private var oesLutLocation = -1
    private var oesTransformLocation = -1
    private var oesHighlightLocation = -1
    private var oesWhiteBalanceLocation = -1
    private var oesColorSpaceLocation = -1
    private var lastOesSourceId = -1L
    /**
     * Int.MIN_VALUE and -1 differ from real values, so the first logPreviewColorSpace call for
     * each source normally logs.
     */
    private var lastOesDataSpace = Int.MIN_VALUE
    private var lastYuvSourceId = -1L
    private var lastYuvDataSpace = Int.MIN_VALUE
    /**
     * Generation of the last notified request and how many frames were reported for it;
     * notifyFrameRendered stops at two.
     */
    private var lastReportedSourceId = -1L
    private var reportedCount = 0
    /**
     * Count of zoomGeometry log lines still to emit; drawOesFrame decrements it once per OES draw
     * while it is positive.
     */
    var pendingRemaining = 0
    /**
     * Direct float buffer reused for LUT uploads while its capacity fits the data.
     */
    private var transformBuffer: FloatBuffer? = null
    /**
     * Start time, frame count and texture-reallocation count reported by logPreviewMetrics.
     */
    private var startNanos = 0L
    private var renderedCount = 0L
    private var allocCount = 0L

    /**
     * Closes any held YUV frame and clears view.renderFlag, which the validator paths leave set
     * while waiting, so drawFrame resumes latching OES images.
     */
    fun releaseSurfaceFrame() {
        pendingYuvFrame?.close()
        pendingYuvFrame = null
        view.renderFlag = false
    }

    /**
     * Links the OES program once, then creates a new external texture and SurfaceTexture with its
     * Surface on every call that passes the guard.
     */
    fun initOesPipeline() {
        // Returns early when OES is disabled or a live input surface already exists.
        if (!enabled || currentFrame != null) return
        if (oesProgram == 0) {
            // The shader maps each pixel through uTextureTransform, clamps to [0,1], normalises
            // colour space, scales by white balance, samples the LUT, blends by uStrength and then
            // recovers highlights. With size 64, rgb 0 maps to 0.5/64 = 0.0078125 and rgb 1 to
            // 63.5/64 = 0.9921875, the centres of the first and last texels, so the ends hit the
            // first and last LUT entries exactly.
            oesProgram = createDualProgram(
                """#version 300 es
#extension GL_OES_EGL_image_external_essl3 : require
precision highp float;
precision highp sampler3D;
in vec2 vTexCoord;
layout(location=0) out vec4 fragColor;
uniform samplerExternalOES uCamera;
uniform sampler3D uLut;
uniform mat4 uTextureTransform;
uniform float uStrength;
uniform vec3 uManualWhiteBalanceScale;

$CAMERA_INPUT_COLOR_NORMALIZATION
$HIGHLIGHT_MAGENTA_RECOVERY

void main() {
    vec2 cameraUv = clamp(
        (uTextureTransform * vec4(vTexCoord, 0.0, 1.0)).xy,
        vec2(0.0),
        vec2(1.0)
    );
    vec3 cameraRgb = normalizeCameraRgb(
        clamp(texture(uCamera, cameraUv).rgb, 0.0, 1.0)
    );
    vec3 rgb = clamp(cameraRgb * uManualWhiteBalanceScale, 0.0, 1.0);
    const float size = 64.0;
    vec3 coordinate = rgb * ((size - 1.0) / size) + vec3(0.5 / size);
    vec3 mapped = texture(uLut, coordinate).rgb;
    fragColor = vec4(
        recoverResidualHighlightAfterLut(
            clamp(mix(rgb, mapped, uStrength), 0.0, 1.0),
            cameraRgb
        ),
        1.0
    );
}
""",
            ).also {
                // Locations are read from the freshly linked program; any name missing from it
                // comes back as -1.
                oesStrengthLocation = GLES20.glGetUniformLocation(it, "uStrength")
                oesCameraLocation = GLES20.glGetUniformLocation(it, "uCamera")
                oesLutLocation = GLES20.glGetUniformLocation(it, "uLut")
                oesTransformLocation = GLES20.glGetUniformLocation(it, "uTextureTransform")
                oesHighlightLocation =
                    GLES20.glGetUniformLocation(
                        it,
                        "uHighlightMagentaRecoveryEnabled",
                    )
                oesWhiteBalanceLocation =
                    GLES20.glGetUniformLocation(it, "uManualWhiteBalanceScale")
                oesColorSpaceLocation =
                    GLES20.glGetUniformLocation(it, "uCameraInputColorSpace")
            }
        }
        // A fresh external texture is created on each call and its handle overwrites oesTexture;
        // clearSurface and initOesPipelineOrFallback are where it is deleted.
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        oesTexture = textures[0]
        // Linear filtering with edge clamping, the same settings the YUV plane textures get.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture)
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GL_TEXTURE_MIN_FILTER,
            GL_LINEAR,
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GL_TEXTURE_MAG_FILTER,
            GL_LINEAR,
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GL_TEXTURE_WRAP_S,
            GL_CLAMP_TO_EDGE,
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GL_TEXTURE_WRAP_T,
            GL_CLAMP_TO_EDGE,
        )
        // Pre-increment: the first surface gets generation 1 and each rebuild a higher one, so
        // callbacks and tasks tied to an older surface can be compared against the current one.
        val generation = ++surfaceGeneration
        var texture: SurfaceTexture? = null
        var surface: Surface? = null
        try {
            texture = SurfaceTexture(oesTexture)
            // SurfaceTexture delivers the frame callbacks on the handler returned by
            // view.ensureHandler().
            texture.setOnFrameAvailableListener(
                PreviewFrameListener(this, generation, view),
                view.ensureHandler(),
            )
            surface = Surface(texture)
            currentFrame = CameraInputSurface(generation, texture, surface)
            // Hands texture, surface and generation to the main thread; clearSurface later posts
            // the matching TaskRunnable with null texture and surface.
            view.mainHandler.post(TaskRunnable(view, texture, surface, generation, 5))
        } catch (error: RuntimeException) {
            surface?.release()
            texture?.release()
            throw error
        }
    }

    /**
     * Latches a new OES image when allowed, then draws through OES if its geometry matches the
     * live surface, otherwise through YUV; null means nothing was drawn on this call.
     */
    fun drawFrame(): RenderedFrame? {
        // Latching is skipped while renderFlag is set, and both draw paths leave it set after a
        // WaitForCurrentFrame answer.
        if (!view.renderFlag) {
            val input = currentFrame
            if (input != null) {
                val texture = input.surfaceTexture
                // A new image is latched only when the listener flag is set, and compareAndSet
                // clears it in one step. While view.renderFlag is true no newer image is latched, so
                // the validator keeps judging the same timestamp.
                if (frameAvailable.compareAndSet(true, false)) {
                    texture.updateTexImage()
                    texture.getTransformMatrix(surfaceTransform)
                    // SurfaceTexture.getDataSpace exists from API 33 (TIRAMISU); older devices
                    // record 0.
                    dataSpace = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        texture.dataSpace
                    } else {
                        0
                    }
                    // Because this stays true until clearSurface, later calls keep taking the OES
                    // path after the first latch and redraw the last latched image when nothing
                    // new has arrived.
                    frameUpdated = true
                }
            }
        }
        // Without a LUT nothing is drawn.
        val lut = view.lutReference.get() as LutState? ?: return null
        // A LUT built for an older request than view.latestGeneration is not drawn; null is
        // returned until the matching LUT arrives.
        if (lut.requestKey.requestGeneration != view.latestGeneration.get()) return null
        val pending = pendingGeometry
        val input = currentFrame
        // OES needs geometry, a latched image and matching generations for both; if any of these
        // is missing, the mailbox YUV path runs instead.
        if (pending != null &&
            frameUpdated &&
            input != null &&
            input.generation == pending.generation
        ) {
            val renderedFrame = drawOesFrame(lut, pending, input.surfaceTexture)
            // If another image arrived during this draw and no wait is pending, another render is
            // requested so that image gets latched.
            if (!view.renderFlag && frameAvailable.get()) view.scheduleRender()
            return renderedFrame
        }
        val renderedFrame = drawYuvFrame(lut)
        return renderedFrame
    }

    /**
     * Draws the latched external image through the LUT once the validator commits, and returns the
     * LUT with the image timestamp.
     */
    private fun drawOesFrame(
        lut: LutState,
        pending: CameraInputConfig,
        texture: SurfaceTexture,
    ): RenderedFrame? {
        val timestampNs = texture.timestamp
        // renderFlag is true during the validator call and stays true only after
        // WaitForCurrentFrame, which blocks new latches; a missing validator counts as
        // RenderCommit.
        view.renderFlag = true
        val decision = view.whiteBalanceValidator?.applyAsInt(timestampNs) ?: RenderCommit
        view.renderFlag = decision == WaitForCurrentFrame
        // SkipFrame and WaitForCurrentFrame both return null here without drawing.
        if (decision != RenderCommit) return null
        val key = lut.requestKey
        // The LUT texture is uploaded again only when the request generation changes, so repeated
        // frames for one request reuse it.
        if (lastSourceId != key.requestGeneration) {
            uploadTransformLut(lut)
            lastSourceId = key.requestGeneration
        }
        val sourceAspect = pending.aspect
        // Example: a 1080x1920 output gives 0.5625.
        val targetAspect = outputWidth.toFloat() / outputHeight.coerceAtLeast(1)
        // These checks throw IllegalArgumentException out of the draw call on a malformed
        // transform or a non-positive aspect.
        require(surfaceTransform.size == 16) { "producerTransform must be a 4x4 matrix" }
        require(surfaceTransform.all { it.isFinite() }) {
            "producerTransform must contain only finite values"
        }
        require(sourceAspect.isFinite() && sourceAspect > 0f) {
            "orientedSourceAspect must be finite and positive"
        }
        require(targetAspect.isFinite() && targetAspect > 0f) {
            "targetAspect must be finite and positive"
        }
        // Centre crop of the source to the output aspect, applied before the producer transform.
        val crop = FloatArray(16)
        // Starts as the identity; the branch below scales one axis and shifts it by half of the
        // unused range.
        crop[0] = 1f
        crop[5] = 1f
        crop[10] = 1f
        crop[15] = 1f
        // Example: a 16:9 source (1.778) into a square output gives crop[0] = 0.5625 and crop[12]
        // = 0.21875, so u in [0,1] samples [0.21875, 0.78125]; a narrower source crops v through
        // crop[5] and crop[13] instead.
        if (sourceAspect > targetAspect) {
            crop[0] = targetAspect / sourceAspect
            crop[12] = (1f - crop[0]) * 0.5f
        } else {
            crop[5] = sourceAspect / targetAspect
            crop[13] = (1f - crop[5]) * 0.5f
        }
        // Column-major product sampling = surfaceTransform × crop, with element index
        // column*4+row, so coordinates pass through the crop first and the producer transform
        // second; it is laid out as glUniformMatrix4fv expects with transpose false.
        val sampling = FloatArray(16)
        for (column in 0 until 4) {
            for (row in 0 until 4) {
                var sum = 0f
                for (index in 0 until 4) {
                    sum = surfaceTransform[index * 4 + row] * crop[column * 4 + index] + sum
                }
                sampling[column * 4 + row] = sum
            }
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glUseProgram(oesProgram)
        GLES30.glBindVertexArray(quadVao)
        // Camera goes on unit 0 and the LUT on unit 1; uniforms are set after glUseProgram because
        // glUniform writes to the program in use.
        bindTextureUnit(oesCameraLocation, oesTexture, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
        bindTextureUnit(oesLutLocation, lutTexture, GLES30.GL_TEXTURE_3D, 1)
        GLES20.glUniformMatrix4fv(
            oesTransformLocation,
            1,
            false,
            sampling,
            0,
        )
        GLES20.glUniform1f(oesStrengthLocation, lut.strength)
        // OES input is always declared sRGB, so the shader's P3 conversion never runs on this
        // path.
        GLES20.glUniform1i(oesColorSpaceLocation, CAMERA_COLOR_SPACE_SRGB)
        val whiteBalance = view.whiteBalance.get()
        GLES20.glUniform3f(
            oesWhiteBalanceLocation,
            whiteBalance.red,
            whiteBalance.green,
            whiteBalance.blue,
        )
        GLES20.glUniform1i(
            oesHighlightLocation,
            if (key.highlightMagentaRecoveryEnabled) 1 else 0,
        )
        // dataSpace appears in the log only; a null yuvEncoding prints as external.
        logPreviewColorSpace("oes", key.requestGeneration, dataSpace, CAMERA_COLOR_SPACE_SRGB, null)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES30.glBindVertexArray(0)
        // While pendingRemaining is positive, each OES draw logs its geometry and counts it down
        // by one.
        if (pendingRemaining > 0) {
            pendingRemaining--
            Logger.info(
                "CameraLutPreviewView",
                "zoomGeometry: timestamp=${texture.timestamp}, " +
                    "surfaceGeneration=${pending.generation}, sourceAspect=$sourceAspect, " +
                    "output=${outputWidth}x$outputHeight, " +
                    "producer=${Arrays.toString(surfaceTransform)}, " +
                    "sampling=${Arrays.toString(sampling)}, remaining=$pendingRemaining",
            )
        }
        logPreviewMetrics(lut, "oes")
        // texture.timestamp is read again and equals timestampNs, since no updateTexImage happens
        // in between.
        return RenderedFrame(lut, texture.timestamp)
    }

    /**
     * Reuses a frame held back earlier or takes a ready one for the current request from the
     * mailbox, then draws it if the validator allows.
     */
    private fun drawYuvFrame(lut: LutState): RenderedFrame? {
        var frame = pendingYuvFrame
        // A held frame is kept only if its timestampNs equals the current request generation;
        // otherwise it is closed and renderFlag is cleared.
        if (frame == null ||
            frame.timestampNs != lut.requestKey.requestGeneration
        ) {
            releaseSurfaceFrame()
            frame = null
        }
        val keptFrame = frame != null
        // takeReady is asked for requestGeneration; with no held frame and no ready one, the
        // method returns null without touching GL.
        frame = frame ?: view.frameMailbox?.takeReady(lut.requestKey.requestGeneration) ?: return null
        view.renderFlag = true
        // The validator receives frame.durationNs, the same value later reported as the
        // RenderedFrame timestamp.
        val decision = view.whiteBalanceValidator?.applyAsInt(frame.durationNs) ?: RenderCommit
        view.renderFlag = decision == WaitForCurrentFrame
        // This return happens before the try, so the held frame is not closed and waits for a
        // later call.
        if (decision == WaitForCurrentFrame) {
            pendingYuvFrame = frame
            return null
        }
        pendingYuvFrame = null
        // From here on, finally closes the frame on every exit, including SkipFrame and any
        // exception thrown by the uploads.
        try {
            // SkipFrame requests another render so the next mailbox frame gets tried.
            if (decision == SkipFrame) {
                view.scheduleRender()
                return null
            }
        val key = lut.requestKey
        if (lastSourceId != key.requestGeneration) {
            uploadTransformLut(lut)
            lastSourceId = key.requestGeneration
        }
        // The second drawYuvFrame overload reads the textures filled here.
        uploadYuvPlanes(frame)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        drawYuvFrame(frame, lut)
        logPreviewMetrics(lut, "yuv")
        return RenderedFrame(lut, frame.durationNs)
        } finally {
            frame.close()
            // When the frame came from an earlier wait, another render is scheduled after it is
            // closed, whether it was drawn or skipped.
            if (keptFrame) view.scheduleRender()
        }
    }

    /**
     * Builds a FilteredPreviewFrameStamp for at most two frames per request generation and posts
     * it to the view together with the LUT. For generation 7, the first two calls post and later
     * ones return; a call with generation 8 resets the count.
     */
    fun notifyFrameRendered(renderedFrame: RenderedFrame) {
        val lut = renderedFrame.lutState
        val key = lut.requestKey
        if (lastReportedSourceId != key.requestGeneration) {
            lastReportedSourceId = key.requestGeneration
            reportedCount = 0
        }
        if (reportedCount >= 2) return
        reportedCount++
        val stamp = FilteredPreviewFrameStamp(
            requestGeneration = key.requestGeneration,
            resourceId = key.resourceId,
            transitionToken = lut.transitionToken,
            timestampNs = renderedFrame.timestampNs,
        )
        view.post(f_2(view, 20, lut, stamp))
    }

    /**
     * Creates the YUV program, quad and textures, resets upload and reporting state, and starts
     * OES when enabled; it must precede any draw, since both pipelines use quadVao and lutTexture.
     */
    fun initYuvPipeline() {
        // The shader flips y, centre-crops to the target aspect, optionally mirrors, rotates by
        // uRotation quarter turns, reads luma plus separate or interleaved chroma, subtracts 0.5
        // from chroma and decodes with the selected matrix. Example: uSourceAspect 0.5625 into
        // uTargetAspect 0.75 takes the else branch with visible 0.75, so y in [0,1] samples
        // [0.125, 0.875].
        dualProgram =
            createDualProgram(
                """#version 300 es
precision highp float;
precision highp sampler3D;
in vec2 vTexCoord;
layout(location=0) out vec4 fragColor;
uniform sampler2D uY;
uniform sampler2D uU;
uniform sampler2D uV;
uniform sampler2D uUv;
uniform sampler3D uLut;
uniform float uStrength;
uniform vec3 uManualWhiteBalanceScale;
uniform float uSourceAspect;
uniform float uTargetAspect;
uniform int uRotation;
uniform int uMirrored;
uniform int uInterleavedChroma;
uniform int uInterleavedChromaVu;
uniform int uYuvEncoding;

$CAMERA_INPUT_COLOR_NORMALIZATION
$HIGHLIGHT_MAGENTA_RECOVERY

vec3 decodeYuv(float y, float u, float v) {
    if (uYuvEncoding == 1) {
        return vec3(
            y + 1.402 * v,
            y - 0.344136 * u - 0.714136 * v,
            y + 1.772 * u
        );
    }
    float limitedLuma = 1.16438356 * (y - 0.0627451);
    if (uYuvEncoding == 2) {
        return vec3(
            limitedLuma + 1.79274107 * v,
            limitedLuma - 0.21324861 * u - 0.53290933 * v,
            limitedLuma + 2.11240179 * u
        );
    }
    if (uYuvEncoding == 3) {
        return vec3(
            y + 1.5748 * v,
            y - 0.187324 * u - 0.468124 * v,
            y + 1.8556 * u
        );
    }
    return vec3(
        limitedLuma + 1.59602678 * v,
        limitedLuma - 0.39176229 * u - 0.81296764 * v,
        limitedLuma + 2.01723214 * u
    );
}

vec2 sourceCoordinate() {
    vec2 displayUv = vec2(vTexCoord.x, 1.0 - vTexCoord.y);
    if (uSourceAspect > uTargetAspect) {
        float visible = uTargetAspect / uSourceAspect;
        displayUv.x = 0.5 + (displayUv.x - 0.5) * visible;
    } else {
        float visible = uSourceAspect / uTargetAspect;
        displayUv.y = 0.5 + (displayUv.y - 0.5) * visible;
    }
    if (uMirrored == 1) {
        displayUv.x = 1.0 - displayUv.x;
    }
    if (uRotation == 1) {
        return vec2(displayUv.y, 1.0 - displayUv.x);
    }
    if (uRotation == 2) {
        return vec2(1.0 - displayUv.x, 1.0 - displayUv.y);
    }
    if (uRotation == 3) {
        return vec2(1.0 - displayUv.y, displayUv.x);
    }
    return displayUv;
}

void main() {
    vec2 uv = clamp(sourceCoordinate(), vec2(0.0), vec2(1.0));
    float y = texture(uY, uv).r;
    vec2 packedChroma = uInterleavedChroma == 1
        ? texture(uUv, uv).rg
        : vec2(texture(uU, uv).r, texture(uV, uv).r);
    vec2 chroma = uInterleavedChromaVu == 1 ? packedChroma.gr : packedChroma;
    float u = chroma.r - 0.5;
    float v = chroma.g - 0.5;
    vec3 cameraRgb = normalizeCameraRgb(clamp(decodeYuv(y, u, v), 0.0, 1.0));
    vec3 rgb = clamp(cameraRgb * uManualWhiteBalanceScale, 0.0, 1.0);
    const float size = 64.0;
    vec3 coordinate = rgb * ((size - 1.0) / size) + vec3(0.5 / size);
    vec3 mapped = texture(uLut, coordinate).rgb;
    fragColor = vec4(
        recoverResidualHighlightAfterLut(
            clamp(mix(rgb, mapped, uStrength), 0.0, 1.0),
            cameraRgb
        ),
        1.0
    );
}
""",
            ).also {
                // Clearing oesProgram makes initOesPipeline, called at the end of this method when
                // enabled, link a new OES program instead of reusing the stored handle.
                oesProgram = 0
                strengthLocation = GLES20.glGetUniformLocation(it, "uStrength")
                rotationLocation = GLES20.glGetUniformLocation(it, "uRotation")
                mirroredLocation = GLES20.glGetUniformLocation(it, "uMirrored")
                sourceAspectLocation = GLES20.glGetUniformLocation(it, "uSourceAspect")
                targetAspectLocation = GLES20.glGetUniformLocation(it, "uTargetAspect")
                yLocation = GLES20.glGetUniformLocation(it, "uY")
                uLocation = GLES20.glGetUniformLocation(it, "uU")
                vLocation = GLES20.glGetUniformLocation(it, "uV")
                uvLocation = GLES20.glGetUniformLocation(it, "uUv")
                lutLocation = GLES20.glGetUniformLocation(it, "uLut")
                interleavedChromaLocation =
                    GLES20.glGetUniformLocation(it, "uInterleavedChroma")
                interleavedChromaVuLocation =
                    GLES20.glGetUniformLocation(it, "uInterleavedChromaVu")
                highlightMagentaRecoveryLocation =
                    GLES20.glGetUniformLocation(
                        it,
                        "uHighlightMagentaRecoveryEnabled",
                    )
                whiteBalanceLocation =
                    GLES20.glGetUniformLocation(it, "uManualWhiteBalanceScale")
                cameraColorSpaceLocation =
                    GLES20.glGetUniformLocation(it, "uCameraInputColorSpace")
                yuvEncodingLocation = GLES20.glGetUniformLocation(it, "uYuvEncoding")
            }
        // Interleaved quad holding x, y, then u, v per vertex, in triangle-strip order
        // bottom-left, bottom-right, top-left, top-right; v is 0 at the bottom.
        val vertices =
            ComposeNodeHelper.asNativeFloatBuffer(ByteBuffer.allocateDirect(16 * Float.SIZE_BYTES)).apply {
                put(floatArrayOf(-1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f))
                position(0)
            }
        val vaos = IntArray(1)
        val vbos = IntArray(1)
        GLES30.glGenVertexArrays(1, vaos, 0)
        GLES20.glGenBuffers(1, vbos, 0)
        quadVao = vaos[0]
        quadVbo = vbos[0]
        GLES30.glBindVertexArray(quadVao)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, quadVbo)
        GLES20.glBufferData(
            GLES20.GL_ARRAY_BUFFER,
            vertices.capacity() * Float.SIZE_BYTES,
            vertices,
            GLES20.GL_STATIC_DRAW,
        )
        // Attribute 0 is position and attribute 1 the texture coordinate, matching the vertex
        // shader's layout locations; the stride is 16 bytes and the texture coordinate starts at
        // byte 8.
        GLES20.glEnableVertexAttribArray(0)
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 4 * Float.SIZE_BYTES, 0)
        GLES20.glEnableVertexAttribArray(1)
        GLES20.glVertexAttribPointer(
            1,
            2,
            GLES20.GL_FLOAT,
            false,
            4 * Float.SIZE_BYTES,
            2 * Float.SIZE_BYTES,
        )
        // Unbinding the VAO keeps later buffer and attribute calls from changing its recorded
        // state.
        GLES30.glBindVertexArray(0)
        // Five handles from one call: Y, U, V, interleaved UV and the 3D LUT; the 2D textures get
        // storage later, in uploadYuvPlanes.
        val textures = IntArray(5)
        GLES20.glGenTextures(5, textures, 0)
        yTexture = textures[0]
        uTexture = textures[1]
        vTexture = textures[2]
        uvTexture = textures[3]
        lutTexture = textures[4]
        setLinearClampParameters(yTexture)
        setLinearClampParameters(uTexture)
        setLinearClampParameters(vTexture)
        setLinearClampParameters(uvTexture)
        // The LUT is three-dimensional, so its R axis is clamped as well.
        GLES20.glBindTexture(GLES30.GL_TEXTURE_3D, lutTexture)
        GLES20.glTexParameteri(GLES30.GL_TEXTURE_3D, GL_TEXTURE_MIN_FILTER, GL_LINEAR)
        GLES20.glTexParameteri(GLES30.GL_TEXTURE_3D, GL_TEXTURE_MAG_FILTER, GL_LINEAR)
        GLES20.glTexParameteri(GLES30.GL_TEXTURE_3D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES30.GL_TEXTURE_3D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES30.GL_TEXTURE_WRAP_R, GL_CLAMP_TO_EDGE)
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        // These resets force a LUT upload, a plane reallocation and fresh frame reporting on the
        // next draw.
        lastSourceId = -1L
        planeWidth = 0
        planeHeight = 0
        lastReportedSourceId = -1L
        reportedCount = 0
        if (enabled) initOesPipelineOrFallback()
    }

    /**
     * Copies a frame's planes into the textures, reallocating storage only when the frame size
     * changes and otherwise updating in place.
     */
    fun uploadYuvPlanes(frame: FrameLease) {
        // Alignment 1, because 8-bit rows of odd width are not multiples of 4 bytes.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
        // Chroma is half size rounded up: 1921x1081 gives 961x541.
        val chromaWidth = (frame.width + 1) / 2
        val chromaHeight = (frame.height + 1) / 2
        if (planeWidth != frame.width || planeHeight != frame.height) {
            allocateRedTexture(yTexture, frame.width, frame.height)
            allocateRedTexture(uTexture, chromaWidth, chromaHeight)
            allocateRedTexture(vTexture, chromaWidth, chromaHeight)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, uvTexture)
            GLES20.glTexImage2D(
                GLES20.GL_TEXTURE_2D,
                0,
                GLES30.GL_RG8,
                chromaWidth,
                chromaHeight,
                0,
                GLES30.GL_RG,
                GLES20.GL_UNSIGNED_BYTE,
                null,
            )
            planeWidth = frame.width
            planeHeight = frame.height
            // Counts reallocations; logPreviewMetrics reports it as textureResize.
            allocCount++
        }
        // When rowStride differs from the width, it is used as the row length so the padding at
        // the end of each row is skipped.
        uploadPlane(
            yTexture,
            frame.width,
            frame.height,
            frame.planeY,
            rowStride = frame.rowStride,
        )
        // isDirectlyShared picks the interleaved upload here, and drawYuvFrame sets
        // uInterleavedChroma from the same flag, so the two must stay in step; a missing plane
        // throws from requireNotNull, and the caller's finally still closes the frame.
        if (frame.isDirectlyShared) {
            val planeA = requireNotNull(frame.planeA) {
                "Interleaved preview frame is missing its UV plane"
            }
            uploadPlane(
                uvTexture,
                chromaWidth,
                chromaHeight,
                planeA,
                GLES30.GL_RG,
                frame.pixelStride,
            )
        } else {
            uploadPlane(
                uTexture,
                chromaWidth,
                chromaHeight,
                requireNotNull(frame.planeU) { "Preview frame is missing its U plane" },
            )
            uploadPlane(
                vTexture,
                chromaWidth,
                chromaHeight,
                requireNotNull(frame.planeV) { "Preview frame is missing its V plane" },
            )
        }
    }

    /**
     * Uploads lut.data as an RGB16F 3D texture with lut.size texels per side; data must hold
     * size³×3 floats, so 64 needs 786,432, and both shaders address the LUT as 64 per side.
     */
    fun uploadTransformLut(lut: LutState) {
        val data = lut.data
        // Reuses transformBuffer when it is large enough; clear resets position and limit so put
        // starts at 0, and the flip below limits the buffer to the floats just written.
        val buffer =
            (
                transformBuffer?.takeIf { it.capacity() >= data.size }?.apply { clear() }
                    ?: ComposeNodeHelper.asNativeFloatBuffer(
                        ByteBuffer.allocateDirect(data.size * Float.SIZE_BYTES),
                    ).also {
                        transformBuffer = it
                    }
            ).put(data)
        buffer.flip()
        GLES20.glBindTexture(GLES30.GL_TEXTURE_3D, lutTexture)
        GLES30.glTexImage3D(
            GLES30.GL_TEXTURE_3D,
            0,
            GLES30.GL_RGB16F,
            lut.size,
            lut.size,
            lut.size,
            0,
            GLES30.GL_RGB,
            GLES20.GL_FLOAT,
            buffer,
        )
    }

    /**
     * Sets uniforms from the frame's metadata and draws the quad with the YUV program; the
     * textures must already hold this frame's planes.
     */
    fun drawYuvFrame(
        frame: FrameLease,
        lut: LutState,
    ) {
        // frame.sequence is read as degrees; 90 and 270 swap width and height when computing the
        // aspect.
        val rotation = frame.sequence
        val inputWidth = frame.width
        val inputHeight = frame.height
        val rotated = rotation == 90 || rotation == 270
        GLES20.glUseProgram(dualProgram)
        GLES30.glBindVertexArray(quadVao)
        bindTextureUnit(yLocation, yTexture, GLES20.GL_TEXTURE_2D, 0)
        bindTextureUnit(uLocation, uTexture, GLES20.GL_TEXTURE_2D, 1)
        bindTextureUnit(vLocation, vTexture, GLES20.GL_TEXTURE_2D, 2)
        bindTextureUnit(uvLocation, uvTexture, GLES20.GL_TEXTURE_2D, 3)
        bindTextureUnit(lutLocation, lutTexture, GLES30.GL_TEXTURE_3D, 4)
        val key = lut.requestKey
        GLES20.glUniform1f(strengthLocation, lut.strength)
        // frame.flags is read as a DataSpace: P3 primaries with the sRGB transfer select the
        // shader's P3-to-sRGB conversion, and everything else is treated as sRGB.
        val standard = DataSpace.getStandard(frame.flags)
        val deviceColorSpace =
            if (standard == DataSpace.STANDARD_DCI_P3 &&
                DataSpace.getTransfer(frame.flags) == DataSpace.TRANSFER_SRGB
            ) {
                CAMERA_COLOR_SPACE_DISPLAY_P3
            } else {
                CAMERA_COLOR_SPACE_SRGB
            }
        val fullRange = DataSpace.getRange(frame.flags) == DataSpace.RANGE_FULL
        // Shader encodings: 0/1 BT.601 limited/full range, 2/3 BT.709 limited/full range.
        val yuvEncoding =
            when (standard) {
                DataSpace.STANDARD_BT709,
                DataSpace.STANDARD_DCI_P3,
                -> if (fullRange) 3 else 2
                DataSpace.STANDARD_BT601_525,
                DataSpace.STANDARD_BT601_525_UNADJUSTED,
                DataSpace.STANDARD_BT601_625,
                DataSpace.STANDARD_BT601_625_UNADJUSTED,
                -> if (fullRange) 1 else 0
                else -> 0
            }
        GLES20.glUniform1i(cameraColorSpaceLocation, deviceColorSpace)
        GLES20.glUniform1i(yuvEncodingLocation, yuvEncoding)
        val whiteBalance = view.whiteBalance.get()
        GLES20.glUniform3f(
            whiteBalanceLocation,
            whiteBalance.red,
            whiteBalance.green,
            whiteBalance.blue,
        )
        // Example: 270 gives uRotation 3; mirroring is always off on this path.
        GLES20.glUniform1i(rotationLocation, rotation / 90)
        GLES20.glUniform1i(mirroredLocation, 0)
        GLES20.glUniform1i(interleavedChromaLocation, if (frame.isDirectlyShared) 1 else 0)
        GLES20.glUniform1i(interleavedChromaVuLocation, if (frame.isMirrored) 1 else 0)
        GLES20.glUniform1i(
            highlightMagentaRecoveryLocation,
            if (key.highlightMagentaRecoveryEnabled) 1 else 0,
        )
        // Aspect of the upright image: 1920x1080 at 90 degrees gives 1080/1920 = 0.5625.
        GLES20.glUniform1f(
            sourceAspectLocation,
            (if (rotated) inputHeight else inputWidth).toFloat() /
                (if (rotated) inputWidth else inputHeight).coerceAtLeast(1),
        )
        GLES20.glUniform1f(
            targetAspectLocation,
            outputWidth.toFloat() / outputHeight.coerceAtLeast(1),
        )
        logPreviewColorSpace(
            "yuv",
            key.requestGeneration,
            frame.flags,
            deviceColorSpace,
            yuvEncoding,
        )
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES30.glBindVertexArray(0)
    }

    /**
     * Logs once for each change of generation or data space, tracked separately for "oes" and for
     * every other source.
     */
    fun logPreviewColorSpace(
        source: String,
        generation: Long,
        dataSpace: Int,
        cameraColorSpace: Int,
        yuvEncoding: Int?,
    ) {
        // && binds tighter than ||, so each side compares only its own last generation and data
        // space.
        val changed = source == "oes" &&
            (
                lastOesSourceId != generation ||
                    lastOesDataSpace != dataSpace
            ) ||
            source != "oes" &&
            (
                lastYuvSourceId != generation ||
                    lastYuvDataSpace != dataSpace
            )
        if (!changed) return
        if (source == "oes") {
            lastOesSourceId = generation
            lastOesDataSpace = dataSpace
        } else {
            lastYuvSourceId = generation
            lastYuvDataSpace = dataSpace
        }
        Logger.info(
            "CameraLutPreviewView",
            "previewColorSpace: source=$source, generation=$generation, " +
                "dataSpace=$dataSpace, rgbEncoding=$cameraColorSpace, " +
                "yuvEncoding=${yuvEncoding ?: "external"}",
        )
    }

    /**
     * Drops the OES input: resets the latch state, tells the main thread with a null TaskRunnable,
     * then parks the surface for releaseStaleSurface or releases it at once.
     */
    fun clearSurface() {
        releaseSurfaceFrame()
        frameAvailable.set(false)
        frameUpdated = false
        dataSpace = 0
        pendingGeometry = null
        val input = currentFrame ?: return
        currentFrame = null
        view.mainHandler.post(TaskRunnable(view, null, null, input.generation, 5))
        // While a listener exists, releasing the surface waits until releaseStaleSurface is called
        // with this generation.
        if (view.cameraInputSurfaceListener != null) {
            synchronized(surfaceFrames) { surfaceFrames[input.generation] = input }
        } else {
            input.surface.release()
            input.surfaceTexture.release()
        }
        // Only the external texture is deleted here; oesProgram is kept and reused by the next
        // initOesPipeline.
        if (oesTexture != 0) GLES20.glDeleteTextures(1, intArrayOf(oesTexture), 0)
        oesTexture = 0
    }

    /**
     * Frees the camera input surface and every GL object of both pipelines. Runs on the render
     * thread while the EGL context is still current, before the view releases EGL.
     */
    fun release() {
        clearSurface()
        releaseSurfaceFrame()
        // Zero handles are skipped, since nothing was created for them.
        for (program in intArrayOf(dualProgram, oesProgram)) {
            if (program != 0) GLES20.glDeleteProgram(program)
        }
        dualProgram = 0
        oesProgram = 0
        val textures = intArrayOf(yTexture, uTexture, vTexture, uvTexture, lutTexture).filter { it != 0 }
        if (textures.isNotEmpty()) GLES20.glDeleteTextures(textures.size, textures.toIntArray(), 0)
        yTexture = 0
        uTexture = 0
        vTexture = 0
        uvTexture = 0
        lutTexture = 0
        if (quadVbo != 0) GLES20.glDeleteBuffers(1, intArrayOf(quadVbo), 0)
        if (quadVao != 0) GLES30.glDeleteVertexArrays(1, intArrayOf(quadVao), 0)
        quadVbo = 0
        quadVao = 0
    }

    /**
     * Releases a surface parked by clearSurface; an unknown or already released generation is
     * ignored.
     */
    fun releaseStaleSurface(generation: Long) {
        val input = synchronized(surfaceFrames) { surfaceFrames.remove(generation) } ?: return
        input.surface.release()
        input.surfaceTexture.release()
    }

    /**
     * Tries OES; on any RuntimeException it disables OES and frees its texture and program, so
     * drawing continues through the YUV path.
     */
    fun initOesPipelineOrFallback() {
        try {
            initOesPipeline()
        } catch (error: RuntimeException) {
            enabled = false
            val texture = oesTexture
            if (texture != 0) {
                GLES20.glDeleteTextures(1, intArrayOf(texture), 0)
                oesTexture = 0
            }
            val program = oesProgram
            if (program != 0) {
                GLES20.glDeleteProgram(program)
                oesProgram = 0
            }
            Logger.log(
                Log.WARN,
                "CameraLutPreviewView",
                "Direct OES preview unavailable; keep YUV fallback.",
                error,
            )
        }
    }

    /**
     * On every 120th rendered frame, logs the average fps since the first call along with mailbox
     * counters. Example: 240 frames after 8 s gives 30 fps.
     */
    fun logPreviewMetrics(lut: LutState, source: String) {
        val now = System.nanoTime()
        if (startNanos == 0L) startNanos = now
        val count = ++renderedCount
        if (count % 120L != 0L) return
        val seconds = (now - startNanos) / 1_000_000_000.0
        val fps = if (seconds > 0.0) count / seconds else 0.0
        val mailbox = view.frameMailbox
        val metrics =
            if (mailbox != null) {
                // Slots are counted under the mailbox lock, so counters and slot states come from
                // one snapshot.
                synchronized(mailbox) {
                    var readySlots = 0
                    var acquiredSlots = 0
                    var retainedSlots = 0
                    for (slot in mailbox.slots) {
                        when (slot.state) {
                            2 -> readySlots++
                            3 -> acquiredSlots++
                            4 -> retainedSlots++
                        }
                    }
                    CaptureMetrics(
                        mailbox.offeredFrames,
                        mailbox.acceptedFrames,
                        mailbox.replacedFrames,
                        mailbox.droppedFrames,
                        mailbox.takenFrames,
                        mailbox.releasedFrames,
                        mailbox.staleFrames,
                        readySlots,
                        acquiredSlots,
                        retainedSlots,
                    )
                }
            } else {
                null
            }
        Logger.info(
            "CameraLutPreviewView",
            "previewMetric: resource=${lut.requestKey.resourceId}, source=$source, " +
                "fps=$fps, rendered=$count, textureResize=$allocCount, " +
                "mailbox=$metrics",
        )
    }

    companion object {
        // Results of the view's frame validator.
        private const val RenderCommit = 1
        private const val SkipFrame = 0
        private const val WaitForCurrentFrame = -1

        private const val CAMERA_COLOR_SPACE_SRGB = 0
        private const val CAMERA_COLOR_SPACE_DISPLAY_P3 = 1

        /**
         * Activates the unit, binds the texture to it and points the sampler uniform at that unit;
         * the program must already be in use.
         */
        fun bindTextureUnit(location: Int, texture: Int, target: Int, unit: Int) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
            GLES20.glBindTexture(target, texture)
            GLES20.glUniform1i(location, unit)
        }

        /**
         * Applied to the four 2D plane textures.
         */
        fun setLinearClampParameters(texture: Int) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GL_TEXTURE_MIN_FILTER,
                GL_LINEAR,
            )
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GL_TEXTURE_MAG_FILTER,
                GL_LINEAR,
            )
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GL_TEXTURE_WRAP_S,
                GL_CLAMP_TO_EDGE,
            )
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GL_TEXTURE_WRAP_T,
                GL_CLAMP_TO_EDGE,
            )
        }

        /**
         * Allocates storage with no data; uploadPlane fills it later through glTexSubImage2D.
         */
        fun allocateRedTexture(
            texture: Int,
            width: Int,
            height: Int,
        ) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
            GLES20.glTexImage2D(
                GLES20.GL_TEXTURE_2D,
                0,
                GLES30.GL_R8,
                width,
                height,
                0,
                GLES30.GL_RED,
                GLES20.GL_UNSIGNED_BYTE,
                null,
            )
        }

        fun uploadPlane(
            texture: Int,
            width: Int,
            height: Int,
            buffer: ByteBuffer,
            format: Int = GLES30.GL_RED,
            rowStride: Int = width,
        ) {
            // duplicate leaves the caller's buffer position untouched, and position(0) reads from
            // the start of the buffer.
            val slice = buffer.duplicate().also { it.position(0) }
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
            // GL_UNPACK_ROW_LENGTH counts pixels and is set only when it differs, then reset to 0
            // in finally so later uploads read tightly packed rows.
            val useRowLength = rowStride != width
            if (useRowLength) GLES20.glPixelStorei(GLES30.GL_UNPACK_ROW_LENGTH, rowStride)
            try {
                GLES20.glTexSubImage2D(
                    GLES20.GL_TEXTURE_2D,
                    0,
                    0,
                    0,
                    width,
                    height,
                    format,
                    GLES20.GL_UNSIGNED_BYTE,
                    slice,
                )
            } finally {
                if (useRowLength) GLES20.glPixelStorei(GLES30.GL_UNPACK_ROW_LENGTH, 0)
            }
        }

        /**
         * Throws IllegalStateException with the info log on failure, which
         * initOesPipelineOrFallback catches as a RuntimeException.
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
                Logger.warn("CameraLutPreviewView", "Preview shader compile failed: $log")
                throw IllegalStateException("Preview shader compile failed: $log")
            }
            return shader
        }

        /**
         * Links the shared fullscreen vertex shader with the given fragment shader; after linking,
         * both shaders are deleted because the program keeps what it needs.
         */
        fun createDualProgram(fragmentShader: String): Int {
            val vertexShader =
                compileShader(
                    GLES20.GL_VERTEX_SHADER,
                    """#version 300 es
layout(location=0) in vec2 aPosition;
layout(location=1) in vec2 aTexCoord;
out vec2 vTexCoord;
void main() {
    gl_Position = vec4(aPosition, 0.0, 1.0);
    vTexCoord = aTexCoord;
}
""",
                )
            val fragment = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader)
            val program = GLES20.glCreateProgram()
            GLES20.glAttachShader(program, vertexShader)
            GLES20.glAttachShader(program, fragment)
            GLES20.glLinkProgram(program)
            val status = IntArray(1)
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
            // On a link failure, the program and both shaders are deleted before the exception is
            // thrown.
            if (status[0] == 0) {
                val log = GLES20.glGetProgramInfoLog(program)
                Logger.warn("CameraLutPreviewView", "Preview program link failed: $log")
                GLES20.glDeleteProgram(program)
                GLES20.glDeleteShader(vertexShader)
                GLES20.glDeleteShader(fragment)
                throw IllegalStateException("Preview program link failed: $log")
            }
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragment)
            return program
        }
        /**
         * When uCameraInputColorSpace is 1, this decodes the sRGB transfer curve, converts linear
         * Display P3 to linear sRGB, clamps out-of-gamut values and re-encodes; any other value
         * passes the colour through unchanged. Each matrix row sums to 1, so white (1,1,1) stays
         * (1,1,1).
         */
        private const val CAMERA_INPUT_COLOR_NORMALIZATION = """uniform int uCameraInputColorSpace;

float decodeSrgbChannel(float value) {
    return value <= 0.04045
        ? value / 12.92
        : pow((value + 0.055) / 1.055, 2.4);
}

float encodeSrgbChannel(float value) {
    return value <= 0.0031308
        ? value * 12.92
        : 1.055 * pow(value, 1.0 / 2.4) - 0.055;
}

vec3 normalizeCameraRgb(vec3 encodedRgb) {
    if (uCameraInputColorSpace != 1) return encodedRgb;
    vec3 linearP3 = vec3(
        decodeSrgbChannel(encodedRgb.r),
        decodeSrgbChannel(encodedRgb.g),
        decodeSrgbChannel(encodedRgb.b)
    );
    vec3 linearSrgb = vec3(
        1.22494018 * linearP3.r - 0.22494018 * linearP3.g,
        -0.04205695 * linearP3.r + 1.04205695 * linearP3.g,
        -0.01963755 * linearP3.r - 0.07863605 * linearP3.g
            + 1.09827360 * linearP3.b
    );
    linearSrgb = clamp(linearSrgb, 0.0, 1.0);
    return clamp(vec3(
        encodeSrgbChannel(linearSrgb.r),
        encodeSrgbChannel(linearSrgb.g),
        encodeSrgbChannel(linearSrgb.b)
    ), 0.0, 1.0);
}
"""
        /**
         * After the LUT, green is pulled toward min(r,b) where red and blue are high and close,
         * gated by whether the source was neutral, clipped, or had less deficit. Example: color
         * (0.9,0.75,0.9) with source (0.9,0.88,0.9) gives boundary 1, severe about 0.156 and
         * artifact 1, so green becomes 0.9 and the result is (0.9,0.9,0.9).
         */
        private const val HIGHLIGHT_MAGENTA_RECOVERY = """uniform int uHighlightMagentaRecoveryEnabled;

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
"""
    }
}
