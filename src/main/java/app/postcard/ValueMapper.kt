/*
 * Packs many one-argument conversions into one function object. The mode value picks the branch,
 * and the argument is cast to the type that branch expects, so a wrong type throws
 * ClassCastException. The branches check and copy point groups, parse regex matches, build version
 * directory names, hex and percent encode values, read display names and record identities into a
 * shared cache set.
 */
package app.postcard

import android.graphics.PointF
import app.album2.PhotoAsset
import pelnerex.gallery.PelneRexIdentity
import pelnerex.gallery.AssetCacheStore
import app.update.VersionDirectory
import app.camera6.LutOption
import app.camera6.OutputRatio
import kotlin.text.MatchResult

class ValueMapper(
    val mode: Int
) : (Any?) -> Any? {

    override fun invoke(value: Any?): Any? {
        return when (mode) {
            // A group is valid with 5 or 21 finite points
            0 -> {
                val points = value as List<PointF>
                val total = points.size
                points.all { point ->
                    val x = point.x
                    val y = point.y
                    // NaN fails both comparisons and infinities exceed Float.MAX_VALUE, so only
                    // finite coordinates pass.
                    java.lang.Math.abs(x) <= Float.MAX_VALUE && java.lang.Math.abs(y) <= Float.MAX_VALUE
                } && (total == 5 || total == 21)
            }

            1 -> {
                val points = value as List<PointF>
                // The copies are new PointF objects, so later edits to them leave the input points
                // unchanged.
                points.map { PointF(it.x, it.y) }
            }

            // Ignores its input and returns Unit, as mode 9 does.
            2 -> Unit

            3 -> {
                val match = value as MatchResult
                val token = match.value
                val number = token.toIntOrNull()
                // A match that is not numeric, or is too large for Int, yields 0.
                number ?: 0
            }

            4 -> {
                val match = value as MatchResult
                // For the groups "a" and "3", the name is "a_ver_3".
                VersionDirectory(
                    match.groupValues[1],
                    match.groupValues[2],
                    "${match.groupValues[1]}_ver_${match.groupValues[2]}"
                )
            }

            5 -> {
                val directory = value as VersionDirectory
                directory.directoryName
            }

            6 -> {
                val match = value as MatchResult
                match.groupValues[1]
                    .replace("&amp;", "&")
                    .replace("&quot;", "\"")
                    .replace("&#39;", "'")
            }

            7 -> {
                val match = value as MatchResult
                val token = match.value
                val number = token.toIntOrNull()
                number ?: 0
            }

            8 -> {
                val longValue = value as Long
                // True for every value except -1.
                longValue != -1L
            }

            9 -> Unit

            10 -> {
                val asset = value as PhotoAsset
                asset.id
            }

            11 -> {
                val byteValue = value as Byte
                "%02x".format(byteValue)
            }

            12 -> {
                val identity = value as PelneRexIdentity
                // Reads and replaces the shared set under the cache lock; a null set starts empty,
                // and adding an identity that is already present leaves it unchanged.
                synchronized(AssetCacheStore.lock) {
                    val current = AssetCacheStore.recordedNames ?: emptySet()
                    AssetCacheStore.recordedNames = current + identity
                    Unit
                }
            }

            13 -> {
                // Masking to 0..255 makes byte -1 print as "ff".
                val byteValue = value as Byte
                "%02x".format(byteValue.toInt() and 0xFF)
            }

            // Percent-encodes every byte except A-Z, a-z, 0-9 and '-'
            14 -> {
                val text = value as String
                buildString {
                    for (item in text.toByteArray(Charsets.UTF_8)) {
                        val byteValue = item.toInt() and 0xFF
                        if (byteValue in 65..90 || byteValue in 97..122 || byteValue in 48..57 || byteValue == 45) {
                            append(byteValue.toChar())
                        } else {
                            append('%')
                            // A space (0x20) becomes "%20", and each byte of a multi-byte UTF-8
                            // character gets its own escape.
                            append("0123456789ABCDEF"[byteValue ushr 4])
                            append("0123456789ABCDEF"[item.toInt() and 0x0F])
                        }
                    }
                }
            }

            15 -> {
                val byteValue = value as Byte
                "%02x".format(byteValue.toInt() and 0xFF)
            }

            16 -> {
                val byteValue = value as Byte
                "%02x".format(byteValue.toInt() and 0xFF)
            }

            17 -> {
                val ratio = value as OutputRatio
                // Returns the ratio's displayName, as the final branch does for a LutOption.
                ratio.displayName
            }

            else -> {
                val option = value as LutOption
                option.displayName
            }
        }
    }
}
