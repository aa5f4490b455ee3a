/*
 * Holds a star's position and size, printed as Star(x=…, y=…, size=…).
 */
package app.postcard

import app.collage.StarSize

// ─── Star types ───────────────────────────────────────────────────────────────

data class StarMark(val x: Float, val y: Float, val size: StarSize) {
    override fun toString(): String = "Star(x=$x, y=$y, size=$size)"
}
