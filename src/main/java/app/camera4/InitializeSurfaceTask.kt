package app.camera4

import ai.ellalin.lumaq.ui.camera.CameraLutPreviewView
import android.graphics.SurfaceTexture
import android.opengl.GLES20

/**
 * Runs on the render thread for a new TextureView surface: binds EGL to it, builds the renderer's
 * GL pipeline and sets the viewport, then asks for a frame. A task whose generation was superseded
 * or whose view was detached does nothing; a failure is reported through onEglFailure.
 */
class InitializeSurfaceTask(
    private val view: CameraLutPreviewView,
    private val expectedGeneration: Long,
    private val active: Boolean,
    private val surface: SurfaceTexture,
    private val width: Int,
    private val height: Int,
) : () -> Unit {
    override fun invoke() {
        if (!active || view.detached || expectedGeneration != view.generation) return
        try {
            view.eglState.createSurface(surface)
            val renderer = view.renderer
            renderer.initYuvPipeline()
            renderer.outputWidth = width.coerceAtLeast(1)
            renderer.outputHeight = height.coerceAtLeast(1)
            GLES20.glViewport(0, 0, renderer.outputWidth, renderer.outputHeight)
            view.scheduleRender()
        } catch (error: RuntimeException) {
            view.onEglFailure("init", expectedGeneration, error)
        }
    }
}
