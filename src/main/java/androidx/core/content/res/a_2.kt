package androidx.core.content.res

import ai.ellalin.lumaq.PolaroidPhotoPreviewActivity
import ai.ellalin.lumaq.albumimport.LQAlbumListActivity
import app.album.AlbumUtils
import app.camera6.AspectRatioTransition
import app.util.Logger
import app.util.ThreadPools
import gpu.raw.StreetRRuntime

/**
 * A posted job with one int; `kind` selects it:
 * - 6: the photo preview's record reload for token `value` failed: a preview with nothing to
 *   show closes, as after an empty reload; one already showing records keeps them
 * - 7: uploads the StreetR 3D LUT (cube floats, lattice size) on the render thread (prewarm)
 * - 8: reloads the album list of the picker in the background while an album is open, for load
 *   generation `value`, and keeps it as the album summaries when that load is still current
 * - 9: the aspect-ratio transition's 1000 ms timeout for token `value`
 */
class a_2(
    @JvmField val target: Any?,
    @JvmField val value: Int,
    @JvmField val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            6 -> {
                val activity = target as PolaroidPhotoPreviewActivity
                if (activity.records.isEmpty()) activity.onRecordsLoaded(value, emptyList())
            }

            7 -> StreetRRuntime.uploadLut(target as FloatArray, value)

            8 -> {
                val activity = target as LQAlbumListActivity
                if (!activity.isActiveGeneration(value)) return
                val albums = AlbumUtils.fetchAlbums(activity.applicationContext, activity.mediaFilter())
                ThreadPools.postToMain {
                    if (activity.isActiveGeneration(value)) activity.albumSummaries = albums
                }
            }

            9 -> {
                val transition = target as AspectRatioTransition
                // A reset or finish since the post bumped the token: this timeout is stale.
                if (transition.token != value) return
                Logger.info("AspectRatioTransition", "finish: timeout, token=$value")
                transition.finish()
            }

            else -> throw IllegalArgumentException("a_2: unknown kind $kind")
        }
    }
}
