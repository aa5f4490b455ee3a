package app.postcard

/** Told the new device orientation in degrees whenever it changes (app.gallery.OrientationManager). */
interface GeometryListener {
    fun applyOrientation(orientation: Int)
}
