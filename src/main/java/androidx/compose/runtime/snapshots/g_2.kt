package androidx.compose.runtime.snapshots

import ai.ellalin.lumaq.albumimport.AlbumImportPhotoPreviewActivity
import android.app.Activity
import android.graphics.Rect
import android.view.View
import app.album2.PhotoAsset
import app.relight.ResolvedOutput

/**
 * A two-argument callback on [target], picked by [kind]; it returns the type R the caller expects
 * (Unit for plain callbacks).
 */
@Suppress("UNCHECKED_CAST")
class g_2<R>(@JvmField val target: Any?, @JvmField val kind: Int) : (Any?, Any?) -> R {
    override fun invoke(p1: Any?, p2: Any?): R = run(p1, p2) as R

    private fun run(p1: Any?, p2: Any?): Any? {
        when (kind) {
            // The relight source is the postcard's photo region of a width x height output.
            2 -> {
                val crop = (target as ResolvedOutput).snapshot.computePhotoRegion(p1 as Int, p2 as Int)
                return Rect(crop.left, crop.top, crop.right, crop.bottom)
            }
            // A drag on a preview page was released: far enough closes the preview, otherwise the
            // page springs back.
            5, 6 -> {
                val activity = target as Activity
                val page = p1 as View
                if (p2 as Boolean) {
                    activity.finish()
                    activity.overridePendingTransition(0, android.R.anim.fade_out)
                } else {
                    page.animate().translationX(0f).translationY(0f).scaleX(1f).scaleY(1f).alpha(1f).setDuration(200L).start()
                }
            }
            // The album import preview settled on a page: it becomes the current asset.
            26 -> {
                val activity = target as AlbumImportPhotoPreviewActivity
                activity.currentAssetId = (p1 as PhotoAsset).id
                activity.refreshCount = p2 as Int
            }
            else -> throw IllegalArgumentException("Unsupported callback kind $kind")
        }
        return Unit
    }
}
