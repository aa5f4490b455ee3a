/*
 * Uses one Int of state for two jobs. composeDeadKey tracks a pending accent key while typing.
 * buildLut reads the same value as the cube edge length N, samples LutSampler.computeLut, and
 * writes the result as .cube text.
 */
package app.color

import android.view.KeyCharacterMap
import lut.ColorMatchInput
import lut.CubeLut
import java.nio.charset.StandardCharsets
import java.util.Locale

// The single state value is the pending dead key for composeDeadKey and the LUT edge length for buildLut.
class CubeLutBuilder(var deadKeyState: Int = 0) {
    fun composeDeadKey(codePoint: Int): Char? {
        val ch = codePoint.toChar()

        // A set high bit marks a dead key, as with KeyCharacterMap.COMBINING_ACCENT.
        if ((codePoint and 0x80000000.toInt()) != 0) { // Nouvelle touche morte
            val deadKey = codePoint and 0x7FFFFFFF
            // Two dead keys in a row are combined through getDeadChar. If they can't combine, it
            // returns 0 and the pending state is reset.
            deadKeyState = if (deadKeyState != 0) {
                KeyCharacterMap.getDeadChar(deadKeyState, deadKey)
            } else {
                deadKey
            }
            // Null means there is nothing to type yet; the accent waits for the next key.
            return null
        } else {
            if (deadKeyState != 0) {
                val accentedChar = KeyCharacterMap.getDeadChar(deadKeyState, codePoint)
                // If the accent can't combine with this key, getDeadChar returns 0, and the plain
                // character is emitted without the accent.
                val composed = if (accentedChar > 0) accentedChar.toChar() else ch
                deadKeyState = 0
                return composed
            }
        }

        return ch
    }

    @Throws(CloneNotSupportedException::class)
    fun buildLut(parameters: ColorMatchInput): CubeLut {
        // A cube needs at least two samples per edge, so 0, 1 and negative sizes are rejected.
        if (deadKeyState <= 1) {
            throw IllegalArgumentException("Invalid LUT size: $deadKeyState")
        }
        val sourceData = parameters.sourceData
        val targetData = parameters.targetData
        // The indexing below expects N³ RGB triples, 3·N³ floats in all.
        val lutData = LutSampler.computeLut(sourceData, targetData, deadKeyState)
        val lut = StringBuilder()
            .apply {
                append("TITLE \"Dynamic LUT\"\n")
                append("LUT_3D_SIZE $deadKeyState\n")
                append("DOMAIN_MIN 0.0 0.0 0.0\n")
                append("DOMAIN_MAX 1.0 1.0 1.0\n")
            }
            .apply {
                for (b in 0 until deadKeyState) {
                    for (g in 0 until deadKeyState) {
                        for (r in 0 until deadKeyState) {
                            // lutData is stored red-fastest, and lines are written red-fastest too.
                            // For N=17, r=1, g=2, b=3, the index is 3·289+2·17+1=902, which reads
                            // floats 2706..2708.
                            val index = (b * deadKeyState * deadKeyState) + (g * deadKeyState) + r
                            val red = lutData[index * 3]
                            val green = lutData[index * 3 + 1]
                            val blue = lutData[index * 3 + 2]
                            // Locale.US keeps a dot as the decimal separator whatever the device
                            // locale. With N=2 the file has 4 header lines and then 8 data lines.
                            append("%.6f %.6f %.6f\n".format(Locale.US, red, green, blue))
                        }
                    }
                }
            }
        val lutBytes = lut.toString().toByteArray(StandardCharsets.UTF_8)
        // The result keeps the size, the raw floats and the encoded file bytes together.
        return CubeLut(deadKeyState, lutData, lutBytes)
    }
}
