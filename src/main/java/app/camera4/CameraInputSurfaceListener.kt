package app.camera4

import ai.ellalin.lumaq.CameraCaptureActivity

/**
 * Told through TaskRunnable kind 5 when the preview's camera input surface is created or dropped,
 * so [activity] can attach it to (or detach it from) the camera session.
 */
class CameraInputSurfaceListener(@JvmField val activity: CameraCaptureActivity)
