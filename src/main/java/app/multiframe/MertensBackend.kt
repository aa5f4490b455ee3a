/*
 * Merges same-sized linear RGB float frames with OpenCV's Mertens exposure fusion. Each frame is
 * copied into a three-channel float matrix, and the fused result is read back into a new bitmap.
 * The companion separately reads and writes a colon-separated control record under the
 * "analytics.sls" preferences key. It checks the record's version, owner and epoch, and falls back
 * to fixed states when the record is absent or malformed.
 */
package app.multiframe

import analytics.sls.OwnerEpoch
import app.codec.LinearRawBitmap
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.photo.Photo
import app.prefs.SharedPrefsCache

class MertensBackend {
    fun merge(frames: ArrayList<LinearRawBitmap>): LinearRawBitmap {
        // first() throws NoSuchElementException on an empty list, so callers must pass at least
        // one frame.
        val reference = frames.first()
        val mats = ArrayList<Mat>(frames.size)
        frames.forEach { bitmap ->
            require(bitmap.width == reference.width && bitmap.height == reference.height) {
                "Mertens frames must share the reference size."
            }
            val mat = Mat(bitmap.height, bitmap.width, CvType.CV_32FC3)
            mat.put(0, 0, bitmap.pixels)
            mats.add(mat)
        }

        val output = Mat(reference.height, reference.width, CvType.CV_32FC3)
        try {
            Photo.createMergeMertens().process(mats, output)
            val pixels = FloatArray(reference.width * reference.height * 3)
            output.get(0, 0, pixels)
            return LinearRawBitmap(reference.width, reference.height, pixels)
        } finally {
            mats.forEach { it.release() }
            output.release()
        }
    }

    companion object {
        @JvmStatic
        fun loadControlState(): OwnerEpoch {
            val raw = SharedPrefsCache.getString("analytics.sls", "control", "")
            // When no record is stored, the result is NEW with epoch 1.
            if (raw.isEmpty()) return OwnerEpoch("NEW", 1)
            return try {
                // Trailing empty parts are dropped, as with java.lang.String.split.
                val parts = raw.split(":").dropLastWhile { it.isEmpty() }
                // The epoch is parsed before the size check, so a record with fewer than three
                // parts throws IndexOutOfBoundsException, which the catch below also handles; for
                // example "1:ACTIVE:7" yields ACTIVE with epoch 7.
                val epoch = parts[2].toLong()
                require(parts.size == 3 && parts[0] == "1" && epoch > 0L && epoch <= Long.MAX_VALUE - 2L)
                require(parts[1] == "ACTIVE" || parts[1] == "CLEAR_PENDING" || parts[1] == "CLEAR_COMPLETE")
                OwnerEpoch(parts[1], epoch)
            } catch (ignored: RuntimeException) {
                // Any malformed record, such as "2:ACTIVE:5" or "1:ACTIVE:0", resets to
                // CLEAR_PENDING with epoch 1.
                OwnerEpoch("CLEAR_PENDING", 1)
            }
        }

        @JvmStatic
        fun saveControlState(epoch: Long, owner: String): Boolean {
            // Writes the version-1 layout that loadControlState parses and returns the commit
            // result; owner and epoch are not checked here.
            return SharedPrefsCache.putStringAndCommit(
                "analytics.sls", "control", "1:$owner:$epoch"
            )
        }
    }
}
