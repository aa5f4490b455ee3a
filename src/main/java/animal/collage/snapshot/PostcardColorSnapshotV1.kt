/*
 * Unchecked RGBA channels plus color-space name; the postcard codec enforces the ranges.
 */
package animal.collage.snapshot

data class PostcardColorSnapshotV1(
    val colorSpaceId: String,
    val red: Int,
    val green: Int,
    val blue: Int,
    val alpha: Int,
)
