package app.album2

/** Which photos the album import lists, by MediaStore mime type. */
enum class MediaFilter(val mimeTypes: List<String>) {
    SUPPORTED_IMAGES(listOf("image/jpeg", "image/png", "image/webp", "image/heic", "image/heif")),
    JPEG_ONLY(listOf("image/jpeg")),
    DNG_ONLY(listOf("image/x-adobe-dng")),
}
