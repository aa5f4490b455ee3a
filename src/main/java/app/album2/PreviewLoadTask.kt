/*
 * Fetches the photos for the activity's request album and media filter. The result is posted to
 * the main thread in a PreviewRunnable, along with the index, asset IDs, current ID and confirm
 * flag it was built with.
 */
package app.album2

import ai.ellalin.lumaq.albumimport.AlbumImportPhotoPreviewActivity
import app.camera3.PreviewRunnable
import app.util.ThreadPools

class PreviewLoadTask(
    val activity: AlbumImportPhotoPreviewActivity,
    val index: Int,
    val assetIds: List<Long>,
    val assetId: Long,
    val confirmImport: Boolean
) : Runnable {
    override fun run() {
        val photos = fetchPhotos(
            activity.applicationContext,
            activity.request.albumId,
            activity.request.mediaFilter
        )
        ThreadPools.postToMain(PreviewRunnable(index, activity, photos, assetIds, assetId, confirmImport))
    }
}
