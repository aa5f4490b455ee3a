package app.camera.creative

/** What a Flutter page shows when its activity comes up, kept per route request. */
class AlbumItem

/** The page shows its loading view until the engine is ready. */
object SpringValue {
    val initialState = AlbumItem()
}

/** The page's overlay is hidden. */
object CameraCreativeHostApiDelegate {
    val hiddenState = AlbumItem()
}
