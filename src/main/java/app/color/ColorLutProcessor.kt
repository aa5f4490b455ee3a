/*
 * Each pixel's RGB bytes become cube coordinates, the eight surrounding lattice entries are
 * blended by the fractional offsets, and the results overwrite the same bytes; the fourth byte of
 * each pixel is left as it is.
 */
package app.color

/**
 * Applies a 3D colour cube to RGBA_8888 pixel bytes in place on the CPU, with trilinear
 * interpolation. The cube holds size³ RGB triples in 0..1, red changing fastest.
 */
object ColorLutProcessor {
    @JvmStatic
    fun applyLut(pixels: ByteArray, cube: FloatArray, cubeSize: Int) {
        val max = cubeSize - 1
        fun at(r: Int, g: Int, b: Int, c: Int) = cube[((b * cubeSize + g) * cubeSize + r) * 3 + c]
        var i = 0
        while (i + 3 < pixels.size) {
            val fr = (pixels[i].toInt() and 0xFF) / 255f * max
            val fg = (pixels[i + 1].toInt() and 0xFF) / 255f * max
            val fb = (pixels[i + 2].toInt() and 0xFF) / 255f * max
            // Capping at max - 1 keeps r0 + 1 inside the cube: with cubeSize 33, byte 255 gives fr
            // 32, r0 31 and dr 1, which lands on the last entry.
            val r0 = fr.toInt().coerceAtMost(max - 1).coerceAtLeast(0)
            val g0 = fg.toInt().coerceAtMost(max - 1).coerceAtLeast(0)
            val b0 = fb.toInt().coerceAtMost(max - 1).coerceAtLeast(0)
            val dr = fr - r0
            val dg = fg - g0
            val db = fb - b0
            for (c in 0 until 3) {
                val c00 = at(r0, g0, b0, c) * (1 - dr) + at(r0 + 1, g0, b0, c) * dr
                val c10 = at(r0, g0 + 1, b0, c) * (1 - dr) + at(r0 + 1, g0 + 1, b0, c) * dr
                val c01 = at(r0, g0, b0 + 1, c) * (1 - dr) + at(r0 + 1, g0, b0 + 1, c) * dr
                val c11 = at(r0, g0 + 1, b0 + 1, c) * (1 - dr) + at(r0 + 1, g0 + 1, b0 + 1, c) * dr
                val v = (c00 * (1 - dg) + c10 * dg) * (1 - db) + (c01 * (1 - dg) + c11 * dg) * db
                // Adding 0.5 before truncating rounds to the nearest value.
                pixels[i + c] = (v.coerceIn(0f, 1f) * 255f + 0.5f).toInt().toByte()
            }
            i += 4
        }
    }
}
