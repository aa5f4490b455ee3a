package androidx.media3.exoplayer.analytics

/** Receives the thumbnail JPEG of a filter preview as soon as it is encoded. */
fun interface x_2 {
    fun a(thumbnailJpeg: ByteArray)
}
