package androidx.media3.exoplayer.audio

import app.camera4.StarCollageController
import app.collage.StarCollageThemeState
import app.palette.PostcardPaletteState

/**
 * Star collage jobs on the controller's executor; `kind` selects the job:
 * - 3: the manual colour match (GestureTapListener): while request [requestId] is still the
 *   pending one, the star collage's theme moves to its next card (chosen by hand) and is handed
 *   to the subject listener; in postcard mode the palette of the last preview sample becomes the
 *   match and is handed to the postcard listener on the main thread. Without cards or a sample
 *   nothing is applied.
 */
class e_2(
    @JvmField val controller: StarCollageController,
    @JvmField val requestId: Long,
    @JvmField val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            3 -> {
                var generation = 0L
                val result = synchronized(controller.lock) {
                    if (!controller.colorMatchPending || controller.colorMatchRequestId != requestId) return
                    controller.colorMatchStarted = true
                    val sample: Any? = if (controller.postcard) controller.lastSample
                        else controller.regionTracker.themeController.selectNext()?.also { controller.regionTracker.lastResult = it }
                    generation = controller.generation
                    controller.colorMatchPending = false
                    controller.colorMatchApplied = sample != null
                    controller.colorMatchResult = sample
                    sample
                } ?: return
                if (result is StarCollageThemeState) controller.onSubjectResult(result, generation)
                else controller.mainHandler.post { controller.pendingRequest?.invoke(result as PostcardPaletteState) }
            }

            else -> throw IllegalArgumentException("e_2: unknown kind $kind")
        }
    }
}
