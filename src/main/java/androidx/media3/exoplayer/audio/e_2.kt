package androidx.media3.exoplayer.audio

import app.camera4.StarCollageController

/**
 * Star collage jobs on the controller's executor; `kind` selects the job:
 * - 3: the manual colour match (GestureTapListener): while request [requestId] is still the
 *   pending one, the palette of the last preview sample becomes the match and is handed to the
 *   postcard listener on the main thread; without a sample nothing is applied.
 */
class e_2(
    @JvmField val controller: StarCollageController,
    @JvmField val requestId: Long,
    @JvmField val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            3 -> {
                val result = synchronized(controller.lock) {
                    if (!controller.colorMatchPending || controller.colorMatchRequestId != requestId) return
                    controller.colorMatchStarted = true
                    val sample = controller.lastSample
                    controller.colorMatchPending = false
                    controller.colorMatchApplied = sample != null
                    controller.colorMatchResult = sample
                    sample
                } ?: return
                controller.mainHandler.post { controller.pendingRequest?.invoke(result) }
            }

            else -> throw IllegalArgumentException("e_2: unknown kind $kind")
        }
    }
}
