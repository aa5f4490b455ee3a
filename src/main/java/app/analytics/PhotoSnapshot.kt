/*
 * Holds a photo's pixel width, height and format label.
 */
package app.analytics

data class PhotoSnapshot(val width: Int, val height: Int, val format: String)
