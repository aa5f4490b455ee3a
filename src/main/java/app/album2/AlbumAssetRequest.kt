/*
 * Immutable value bundling an album id, media filter, starting asset id and preselected ids;
 * toString labels it Request.
 */
package app.album2

data class AlbumAssetRequest(
    val albumId: String,
    val mediaFilter: MediaFilter,
    val initialAssetId: Long,
    val selectedAssetIds: List<Long>
) {
    override fun toString(): String {
        return "Request(albumId=$albumId, mediaFilter=$mediaFilter, initialAssetId=$initialAssetId, selectedAssetIds=$selectedAssetIds)"
    }
}
