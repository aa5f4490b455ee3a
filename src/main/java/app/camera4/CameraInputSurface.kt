package app.camera4

import android.graphics.SurfaceTexture
import android.view.Surface

/**
 * The camera's input surface of one renderer surface generation: the SurfaceTexture over the OES
 * texture and the Surface the camera session draws into.
 */
class CameraInputSurface(
    @JvmField val generation: Long,
    @JvmField val surfaceTexture: SurfaceTexture,
    @JvmField val surface: Surface,
)
