package io.flutter.view

import ai.ellalin.lumaq.albumimport.AlbumImportPhotoPreviewActivity
import ai.ellalin.lumaq.albumimport.LQAlbumListActivity
import android.app.Activity
import android.database.ContentObserver
import android.os.Handler

/**
 * Watches the media store for the album import screens: a change reloads the import preview
 * (kind 1) or the album picker's visible content (kind 2), unless the screen is going away.
 */
class d_2(
    @JvmField val activity: Activity,
    handler: Handler,
    @JvmField val kind: Int,
) : ContentObserver(handler) {

    override fun onChange(selfChange: Boolean) {
        if (activity.isFinishing || activity.isDestroyed) return
        when (kind) {
            1 -> (activity as AlbumImportPhotoPreviewActivity).loadPreview(false)
            else -> (activity as LQAlbumListActivity).reloadAfterPermission()
        }
    }
}
