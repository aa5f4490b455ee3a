/*
 * Immutable record of one media item's id, uri, timestamps, pixel size, mime type, display name
 * and bucket.
 */
package app.album2

import android.net.Uri

data class PhotoAsset(
    val id: Long,
    val uri: Uri,
    val dateModifiedSeconds: Long,
    val dateTakenMillis: Long,
    val pixelWidth: Int,
    val pixelHeight: Int,
    val mimeType: String,
    val displayName: String,
    val bucketId: String,
    val bucketTitle: String
) {
    /**
     * The key changes when the uri, modification seconds or pixel size change, but not the id or
     * name; for example, seconds 1700 at 640 by 480 gives uri|1700|640x480.
     */
    fun cacheKey(): String {
        return "$uri|$dateModifiedSeconds|${pixelWidth}x${pixelHeight}"
    }

    override fun toString(): String {
        return "LQPhotoAsset(id=$id, uri=$uri, dateModifiedSeconds=$dateModifiedSeconds, dateTakenMillis=$dateTakenMillis, " +
            "pixelWidth=$pixelWidth, pixelHeight=$pixelHeight, mimeType=$mimeType, displayName=$displayName, " +
            "bucketId=$bucketId, bucketTitle=$bucketTitle)"
    }
}
