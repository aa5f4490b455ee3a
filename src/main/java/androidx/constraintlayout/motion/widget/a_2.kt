package androidx.constraintlayout.motion.widget

import android.content.Context
import android.view.ViewPropertyAnimator
import android.widget.Toast
import app.camera.creative.CameraOverlayController
import app.camera3.ImageSaver
import app.camera3.SaveImagesTask
import app.util.Logger

/**
 * Small posted jobs of several screens; `kind` selects the job:
 * - 16: the Samsung RAW flash precapture cancel step (metadata, fallback Runnable)
 * - 18: the camera overlay's entry animation ended (CameraOverlayController, animator)
 * - 19: hands a result to a one-argument listener on the main thread (listener, value)
 * - 20: writes edited JPEG bytes to the system album (application Context, ByteArray)
 * - 25: the share-save screen's toast has been shown long enough (Toast, SaveImagesTask?)
 */
class a_2(
    @JvmField val target: Any?,
    @JvmField val value: Any?,
    @JvmField val kind: Int,
) : Runnable {

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            16 -> {
                val metadata = target as java.util.LinkedHashMap<String, String>
                metadata["raw_flash_precapture_cancel"] = "trigger_incomplete"
                (value as Runnable).run()
            }

            18 -> {
                val controller = target as CameraOverlayController
                // A later animation (or a tear-down) replaced this one: nothing to do.
                if (controller.entryAnimator !== value as ViewPropertyAnimator) return
                controller.entryAnimator = null
                controller.isEntryReady = true
                controller.notifyShowIfReady()
            }

            19 -> (target as (Any?) -> Unit).invoke(value)

            20 -> {
                val context = target as Context
                val bytes = value as ByteArray
                val displayName = "LumaQ_${System.currentTimeMillis()}.jpg"
                // Gallery write failures are logged and not rethrown.
                runCatching { ImageSaver.writeEncodedJpegToGallery(context, bytes, displayName, null) }
                    .onSuccess {
                        Logger.info("PolaroidAlbumAutoSaver", "saveIfNeeded: saved edited JPEG, bytes=${bytes.size}")
                    }
                    .onFailure {
                        Logger.error("PolaroidAlbumAutoSaver", "saveIfNeeded: system album write failed.", it)
                    }
            }

            25 -> {
                (target as Toast).cancel()
                // The share-save screen closes once its result toast has been read.
                (value as SaveImagesTask?)?.activity?.finish()
            }

            else -> throw IllegalArgumentException("a_2: unknown kind $kind")
        }
    }
}
