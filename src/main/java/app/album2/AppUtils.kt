package app.album2

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import app.camera6.TouchDelegateState
import java.net.URI

/** Stops the countdown label's animation, restores its scale and hides it. */
fun resetTextView(view: TextView) {
    view.animate().cancel()
    view.scaleX = 1f
    view.scaleY = 1f
    view.visibility = View.GONE
}

/**
 * Removes the expanded touch area: the parent gets back the delegate it had before, unless another
 * delegate has replaced the expanded one since.
 */
fun clearTouchDelegate(state: TouchDelegateState) {
    val parent = state.target
    if (parent != null && parent.touchDelegate === state.expandedDelegate) {
        parent.touchDelegate = state.originalDelegate
    }
    state.expandedDelegate = null
}

/** Whole degrees in 0..359, e.g. -90.4 gives 270 and 725 gives 5. */
fun normalizeDegrees(degrees: Double): Int = Math.floorMod(Math.round(degrees).toInt(), 360)

/** The parsed address when [url] is https with a host, otherwise null. */
fun parseHttpsUri(url: String): URI? =
    runCatching { URI(url) }.getOrNull()?.takeIf { it.scheme.equals("https", ignoreCase = true) && !it.host.isNullOrBlank() }

/** True for an https address on the app's own site (app.example or a subdomain) with no explicit port. */
fun String.isLumaqUrl(): Boolean {
    val uri = parseHttpsUri(this) ?: return false
    val host = uri.host.lowercase()
    return uri.port == -1 && (host == "app.example" || host.endsWith(".app.example"))
}

/** Pages the campaign web view may show in its main frame. */
fun isAllowedAppUrl(url: String): Boolean = url.isLumaqUrl()

/** Id of the album that holds every photo. */
const val ALL_PHOTOS_ALBUM_ID = "all_photos"

/**
 * Photos of the album [albumId] ([ALL_PHOTOS_ALBUM_ID] for all) that [filter] admits, newest
 * first. Runs a MediaStore query, so call it off the main thread.
 */
fun fetchPhotos(context: Context, albumId: String, filter: MediaFilter): ArrayList<PhotoAsset> {
    val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    val projection = arrayOf(
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.DATE_MODIFIED,
        MediaStore.Images.Media.DATE_TAKEN,
        MediaStore.Images.Media.WIDTH,
        MediaStore.Images.Media.HEIGHT,
        MediaStore.Images.Media.MIME_TYPE,
        MediaStore.Images.Media.DISPLAY_NAME,
        MediaStore.Images.Media.BUCKET_ID,
        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
    )
    val args = ArrayList(filter.mimeTypes)
    var selection = "${MediaStore.Images.Media.MIME_TYPE} IN (${filter.mimeTypes.joinToString(",") { "?" }})"
    if (albumId != ALL_PHOTOS_ALBUM_ID) {
        selection += " AND ${MediaStore.Images.Media.BUCKET_ID} = ?"
        args.add(albumId)
    }
    val order = "${MediaStore.Images.Media.DATE_TAKEN} DESC, ${MediaStore.Images.Media._ID} DESC"
    val photos = ArrayList<PhotoAsset>()
    context.contentResolver.query(images, projection, selection, args.toTypedArray(), order)?.use { cursor ->
        while (cursor.moveToNext()) {
            val id = cursor.getLong(0)
            photos.add(
                PhotoAsset(
                    id,
                    ContentUris.withAppendedId(images, id),
                    cursor.getLong(1),
                    cursor.getLong(2),
                    cursor.getInt(3),
                    cursor.getInt(4),
                    cursor.getString(5).orEmpty(),
                    cursor.getString(6).orEmpty(),
                    cursor.getString(7).orEmpty(),
                    cursor.getString(8).orEmpty(),
                ),
            )
        }
    }
    return photos
}

