/*
 * Turns .cube text into CubeLutData, and that data into an atlas bitmap. parseCube fills one float
 * array with red varying fastest, then green, then blue. It accepts only a 64-point cube and
 * hashes an RGBA little-endian encoding of the values. toHaldBitmap relies on that layout. load
 * parses an asset, checks its domain and hash against the caller's expectations, and keeps
 * accepted results in a shared concurrent cache.
 */
package lut

import android.content.Context
import android.graphics.Bitmap
import java.io.BufferedReader
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.Locale
import java.util.StringTokenizer
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.forEachLine
import kotlin.math.roundToInt

/**
 * .cube parser producing a flat RGB float array for a 64³ LUT, and a 512x512 HALD atlas of 64 tiles from it.
 */
object CubeLutLoader {
    private fun readFloat(t: StringTokenizer, p: String, l: Int): Float {
        if (!t.hasMoreTokens()) throw IOException("Missing RGB value at $p:$l")
        return t.nextToken().toFloatOrNull() ?: throw IOException("Invalid float at $p:$l")
    }

    fun parseCube(reader: BufferedReader, p: String): CubeLutData {
        var size = -1; var title: String? = null
        var min = floatArrayOf(0F, 0F, 0F); var max = floatArrayOf(1F, 1F, 1F)
        var values: FloatArray? = null; var n = 0; var written = 0
        val digest = MessageDigest.getInstance("SHA-256"); reader.forEachLine { raw ->
            n++
            val line = raw.substringBefore('#').trim()
            if (line.isEmpty()) return@forEachLine
            val t = StringTokenizer(line)
            val token = t.nextToken()
            // Directives match in any letter case with a fixed locale, while RGB rows parse the
            // original token.
            val key = token.uppercase(Locale.US)
            when (key) {
                "TITLE" -> title = line.substring("TITLE".length).trim().trim('"')
                "LUT_3D_SIZE" -> {
                    if (!t.hasMoreTokens()) throw IOException("Missing LUT_3D_SIZE at $p:$n")
                    size = t.nextToken().toIntOrNull() ?: throw IOException("Invalid LUT_3D_SIZE at $p:$n")
                    // Only a size of exactly 64 with nothing after it is accepted; any other
                    // integer fails here.
                    if (size != 64 || t.hasMoreTokens()) throw IOException("Camera LUT size must be 64 at $p:$n")
                    // 64 points per axis and 3 channels give 64*64*64*3 = 786432 floats.
                    values = FloatArray(size * size * size * 3)
                }
                "LUT_1D_SIZE" -> throw IOException("1D LUT is unsupported at $p:$n")
                "DOMAIN_MIN", "DOMAIN_MAX" -> {
                    val value = floatArrayOf(readFloat(t, p, n), readFloat(t, p, n), readFloat(t, p, n))
                    // Each domain line needs exactly three finite numbers; without it the 0 and 1
                    // defaults stay.
                    if (t.hasMoreTokens() || value.any { !it.isFinite() }) throw IOException("Invalid $key at $p:$n")
                    if (key == "DOMAIN_MIN") min = value else max = value
                }
                else -> {
                    // Any non-directive line is an RGB row, so it must follow the size line.
                    val out = values ?: throw IOException("RGB data precedes LUT_3D_SIZE at $p:$n")
                    val rgb = floatArrayOf(token.toFloatOrNull() ?: throw IOException("Unknown directive at $p:$n: $token"), readFloat(t, p, n), readFloat(t, p, n))
                    if (t.hasMoreTokens()) throw IOException("RGB row has extra values at $p:$n")
                    for (c in rgb) {
                        if (!c.isFinite()) throw IOException("Non-finite RGB value at $p:$n")
                        if (written >= out.size) throw IOException("Too many RGB values in $p")
                        out[written++] = c
                    }
                }
            }
        }
        val out = values ?: throw IOException("Missing LUT_3D_SIZE in $p")
        // A short file fails here, e.g. 262143 rows give 786429 values against 786432.
        if (written != out.size) throw IOException("Expected ${out.size} RGB values in $p, found $written")
        // Canonical hash input: each RGB triple as little-endian RGBA floats with alpha 1
        val buffer = ByteBuffer.allocate(out.size / 3 * 16).order(ByteOrder.LITTLE_ENDIAN)
        // 262144 triples at 16 bytes each fill the 4194304-byte buffer exactly.
        for (i in out.indices step 3) { buffer.putFloat(out[i]); buffer.putFloat(out[i + 1]); buffer.putFloat(out[i + 2]); buffer.putFloat(1F) }
        val hash = digest.digest(buffer.array())
        val canonicalSha256 = hash.joinToString("") { "%02x".format(it) }
        return CubeLutData(size, out, title, min, max, canonicalSha256)
    }

    fun toHaldBitmap(cube: CubeLutData): Bitmap {
        // A wrong size fails with IllegalArgumentException from require, not IOException like the
        // parser.
        val size = cube.size; require(size == 64) { "HALD atlas requires a 64³ LUT" }
        val p = IntArray(512 * 512)
        for(b in 0..63) {
            // Blue slice b goes to tile column b%8 and row b/8; e.g. b=9 starts at (64,64).
            val bx = (b % 8) * size; val by = (b / 8) * size
            for(r in 0..63) for(g in 0..63) {
                // Index follows the parse order with red fastest: r=1, g=2, b=3 gives
                // (1+128+12288)*3 = 37251.
                val i = (r + b * size * size + g * size) * 3
                // Values scale to 8 bits and clamp, so 1.2 gives 306 then 255; domain bounds are
                // ignored.
                val R = (cube.data[i] * 255F).roundToInt().coerceIn(0,255)
                val G = (cube.data[i+1] * 255F).roundToInt().coerceIn(0,255)
                val B = (cube.data[i+2] * 255F).roundToInt().coerceIn(0,255)
                // Red maps to x and green to y inside the tile, packed as an opaque ARGB int.
                p[(by + g) * 512 + bx + r] = (0xFF shl 24) or (R shl 16) or (G shl 8) or B
            }
        }
        return Bitmap.createBitmap(p, 512, 512, Bitmap.Config.ARGB_8888)
    }

    private val cache = ConcurrentHashMap<String, CubeLutData>()
    fun load(context: Context, assetPath: String, expectedSha256: String?, expectedDomainMin: FloatArray, expectedDomainMax: FloatArray): CubeLutData {
        // Each expected bound needs three finite values, with min below max per channel, before
        // anything is read.
        if (!(expectedDomainMin.size == 3 && expectedDomainMax.size == 3 && expectedDomainMin.all { it.isFinite() } && expectedDomainMax.all { it.isFinite() } && expectedDomainMin.indices.all { expectedDomainMin[it] < expectedDomainMax[it] })) throw IOException("Invalid expected LUT domain for $assetPath")
        // Path, expected hash (empty when null) and both domains form the key, so differing
        // expectations parse separately.
        val key = "$assetPath#${expectedSha256 ?: ""}#${expectedDomainMin.contentToString()}#${expectedDomainMax.contentToString()}"
        // A parse or check that throws leaves no entry in the map, so the next call reads the asset again.
        return cache.computeIfAbsent(key) { context.assets.open(assetPath).use { it.bufferedReader().use { b -> parseCube(b, assetPath) } }.also { lut ->
            if (!lut.domainMin.contentEquals(expectedDomainMin) || !lut.domainMax.contentEquals(expectedDomainMax)) throw IOException("LUT domain mismatch for $assetPath: ${lut.domainMin.contentToString()}..${lut.domainMax.contentToString()} != ${expectedDomainMin.contentToString()}..${expectedDomainMax.contentToString()}")
            // A null expected hash skips this check; the comparison ignores hex case.
            if (expectedSha256 != null && !lut.canonicalSha256.equals(expectedSha256, ignoreCase = true)) throw IOException("Canonical SHA-256 mismatch for $assetPath: ${lut.canonicalSha256} != $expectedSha256")
        } }
    }
}
