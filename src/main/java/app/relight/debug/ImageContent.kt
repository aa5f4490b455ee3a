/*
 * Holds a bitmap with a width and height as a MarkerInterface.
 */
package app.relight.debug

import android.graphics.Bitmap

data class ImageContent(val bitmap: Bitmap, val width: Int, val height: Int) : MarkerInterface
