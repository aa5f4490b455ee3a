package app.album

import ai.ellalin.lumaq.R
import android.content.Context
import app.album2.ALL_PHOTOS_ALBUM_ID
import app.album2.AlbumInfo
import app.album2.MediaFilter
import app.album2.fetchPhotos
import app.camera.KeyedComparator

object AlbumUtils {
    /**
     * The photo albums that hold photos [filter] admits: "all photos" first, then each folder,
     * largest first. A cover is the album's newest photo. Runs a MediaStore query.
     */
    fun fetchAlbums(context: Context, filter: MediaFilter): ArrayList<AlbumInfo> {
        val photos = fetchPhotos(context, ALL_PHOTOS_ALBUM_ID, filter)
        val albums = ArrayList<AlbumInfo>()
        if (photos.isEmpty()) return albums
        albums.add(AlbumInfo(photos[0].uri, ALL_PHOTOS_ALBUM_ID, context.getString(R.string.album_import_all_photos), photos.size))
        photos.groupBy { it.bucketId }.values
            .map { bucket -> AlbumInfo(bucket[0].uri, bucket[0].bucketId, bucket[0].bucketTitle, bucket.size) }
            .sortedWith(KeyedComparator(9))
            .let(albums::addAll)
        return albums
    }
}
