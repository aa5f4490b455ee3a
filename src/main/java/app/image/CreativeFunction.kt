/*
 * Wraps a set of small one-argument operations in a single function object, chosen by the `kind`
 * given at construction. Each branch casts its `Any` argument to the type it expects, so the wrong
 * type throws ClassCastException. The operations cover several jobs: encoding a bitmap thumbnail,
 * recycling a bitmap, formatting bytes as two hex digits, formatting map entries and face data as
 * text, and checking album marker files or JSON files. Some kinds only cast their argument and
 * return Unit. Kinds not listed, such as 4–7 and 9, fall through to the canonical-file lookup.
 */
package app.image

import android.graphics.Bitmap


import app.album.CameraUtils
import app.relight.DebugFace
import app.relight.RelightPhotoFiles

import java.io.File
import java.util.Locale

class CreativeFunction(val kind: Int) : (Any) -> Any? {

    override fun invoke(p1: Any): Any? {
        return when (kind) {
            0 -> {
                val bitmap = p1 as Bitmap
                try {
                    // Runtime errors and OutOfMemoryError from the encoder are both wrapped as
                    // RenderException "encode_failed", so callers see a single code for any
                    // failure.
                    CameraUtils.encodeThumbnail(bitmap)
                } catch (error: RuntimeException) {
                    throw RenderException("encode_failed", error)
                } catch (error: OutOfMemoryError) {
                    throw RenderException("encode_failed", error)
                }
            }
            1 -> {
                val bitmap = p1 as Bitmap
                // The isRecycled check lets the same bitmap be released more than once without a
                // second recycle call.
                if (!bitmap.isRecycled) {
                    bitmap.recycle()
                }
                Unit
            }
            2 -> {
                p1 as String
                Unit
            }
            3 -> {
                val b = p1 as Byte
                "%02x".format(b)
            }
            // Destructures the entry into key and value, so key "a" with value 1 gives "a=1".
            8 -> { val (k,v) = p1 as Map.Entry<*,*>; "$k=$v" }
            10 -> {
                p1 as Result<*>
                Unit
            }
            11 -> {
                p1 as Result<*>
                Unit
            }
            12 -> {
                p1 as Result<*>
                Unit
            }
            13 -> {
                val album = p1 as File
                // The album counts as having derived state if either marker file exists.
                File(album, ".creative_derived_journal.json").exists() ||
                    File(album, ".creative_derived_committed").exists()
            }
            // Masking with 0xff makes the byte unsigned before hex conversion: -1 becomes 255,
            // then "ff"; 5 becomes "5", then padded to "05".
            14 -> ((p1 as Byte).toInt() and 0xff).toString(16).padStart(2, '0')
            15 -> ((p1 as Byte).toInt() and 0xff).toString(16).padStart(2, '0')
            16 -> ((p1 as Byte).toInt() and 0xff).toString(16).padStart(2, '0')
            17 -> ((p1 as Byte).toInt() and 0xff).toString(16).padStart(2, '0')
            18 -> {
                p1 as Boolean
                Unit
            }
            19 -> {
                p1 as Boolean
                Unit
            }
            20 -> {
                p1 as Boolean
                Unit
            }
            21 -> {
                p1 as Boolean
                Unit
            }
            22 -> {
                p1 as Boolean
                Unit
            }
            23 -> "%02x".format(p1 as Byte)
            24 -> {
                val face = p1 as DebugFace
                // Values come in the order left, right, top, bottom, so left=1, right=2, top=3,
                // bottom=4 and angles 12.34 and -4 give "bbox=1,2,3,4;eulerY=12.3;eulerZ=-4.0",
                // with the decimal separator set by the default locale.
                buildString {
                    append("bbox=").append(face.left).append(',')
                    append(face.right).append(',').append(face.top).append(',').append(face.bottom)
                    append(";eulerY=").append("%.1f".format(face.eulerY))
                    append(";eulerZ=").append("%.1f".format(face.eulerZ))
                }
            }
            25 -> "%02x".format(p1 as Byte)
            // Appends "ms" to the value, so an entry with key "decode" and value 42 gives
            // "decode=42ms".
            26 -> { val (k,v) = p1 as Map.Entry<*,*>; "$k=${v}ms" }
            // Locale.US fixes the formatting locale, unlike the "%02x" branches, which use the
            // default locale.
            27 -> String.format(Locale.US, "%02x", (p1 as Byte).toInt() and 0xff)
            // True only for regular files whose extension is "json" in any letter case, such as
            // "a.JSON"; directories named "x.json" give false.
            28 -> { val f=p1 as File; f.isFile && f.extension.equals("json", true) }
            else -> RelightPhotoFiles.canonicalOrNull(p1 as File)
        }
    }
}
