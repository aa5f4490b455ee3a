/*
 * Turns processed camera JPEG bytes, or an existing bitmap, into an unpremultiplied RGBA_F16
 * bitmap in the colour space that ImageUtils gives for the mode. processJpeg checks the mode and
 * the JPEG header, reads the EXIF orientation, decodes, applies the orientation through
 * applyExifOrientation, and converts through materializeRgba16f. It then records digests, ICC
 * details from extractIccProfile and provenance entries. Failures surface as a
 * JpegProcessingException whose DetectionOutput names the stage, and intermediate bitmaps that are
 * not returned are recycled.
 */
package app.render

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorSpace
import android.graphics.Matrix
import android.graphics.Paint
import androidx.exifinterface.media.ExifInterface
import app.imaging.ImageUtils
import java.io.ByteArrayInputStream
import java.io.IOException
import java.security.MessageDigest

/**
 * Validates processed camera JPEGs and materializes them as unpremultiplied RGBA_F16 bitmaps.
 */
internal object JpegProcessor {
    /**
     * Always returns a new bitmap, because forceCopy makes materializeRgba16f draw a copy even
     * when the source already matches, so the caller keeps ownership of source.
     */
    internal fun process(source: Bitmap, modeId: String): Bitmap {
        if (modeId !in ProcessingModeResolver.supportedCameraModels) {
            throw JpegProcessingException(
                DetectionOutput.UnsupportedMode,
                "processed-camera-jpeg-v1 is unsupported for $modeId",
                null,
            )
        }
        // A recycled or zero-sized bitmap cannot be drawn, so it is rejected before any
        // allocation.
        if (source.isRecycled || source.width <= 0 || source.height <= 0) {
            throw JpegProcessingException(
                DetectionOutput.MaterializationFailed,
                "processed-camera-jpeg-v1 bitmap candidate is unavailable",
                null,
            )
        }
        val colorMode = ImageUtils.colorModeFor(modeId)
        return materializeRgba16f(source, colorMode.colorSpace, forceCopy = true)
    }

    /**
     * Returns the same bitmap for ORIENTATION_NORMAL and otherwise a new one; the input stays
     * owned by the caller. Any value without a case here, ORIENTATION_UNDEFINED included, throws
     * InvalidJpeg.
     */
    internal fun applyExifOrientation(
        bitmap: Bitmap,
        orientation: Int,
    ): Bitmap {
        if (orientation == ExifInterface.ORIENTATION_NORMAL) return bitmap
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            // Rotating by -90 equals 270 clockwise; createBitmap shifts the transformed bounds
            // back to the origin, so the negative angle leaves no offset.
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            // Rotate 90 then flip horizontally maps (x, y) to (y, x), a mirror across the main
            // diagonal, so a 4000x3000 source becomes 3000x4000.
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            // Rotate -90 then flip horizontally maps (x, y) to (-y, -x), a mirror across the other
            // diagonal.
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90f)
                matrix.postScale(-1f, 1f)
            }
            else -> throw invalidJpegException()
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /** Reassembles the ICC profile split over APP2 segments; null when absent or malformed. */
    internal fun extractIccProfile(jpegBytes: ByteArray): ByteArray? {
        // Twelve bytes: the ASCII tag plus its NUL terminator, which open each ICC APP2 payload.
        val tag = "ICC_PROFILE\u0000".toByteArray(Charsets.US_ASCII)
        // Keyed by the 1-based chunk number; a repeated number overwrites the earlier chunk and is
        // then caught by the completeness checks below.
        val chunks = linkedMapOf<Int, ByteArray>()
        var totalChunks: Int? = null
        // Starts after the two-byte SOI marker, which processJpeg checks before calling.
        var pos = 2
        while (pos + 3 < jpegBytes.size) {
            // Each segment must begin with 0xFF; anything else means the parse lost its place, so
            // no profile is reported.
            if (jpegBytes[pos].toInt() and 0xFF != 0xFF) return null
            // Extra 0xFF bytes are fill before the marker code.
            while (pos < jpegBytes.size && jpegBytes[pos].toInt() and 0xFF == 0xFF) {
                pos++
            }
            if (pos >= jpegBytes.size) return null
            val marker = jpegBytes[pos].toInt() and 0xFF
            // Moves past the marker code; scanning stops at EOI or SOS because APP2 segments come
            // before the compressed scan data.
            pos++
            if (marker == 0xD9 || marker == 0xDA) break
            // TEM and RST0 to RST7 are standalone markers with no length field.
            if (marker == 0x01 || marker in 0xD0..0xD7) continue
            if (pos + 1 >= jpegBytes.size) return null
            // The big-endian length counts its own two bytes, so 0x01 0x10 gives 272 and a
            // 270-byte payload.
            val segmentLength = ((jpegBytes[pos].toInt() and 0xFF) shl 8) or
                (jpegBytes[pos + 1].toInt() and 0xFF)
            // A length under 2, or one that runs past the buffer end, leaves the stream
            // unreadable.
            if (segmentLength < 2 || pos + segmentLength > jpegBytes.size) return null
            val payloadStart = pos + 2
            val payloadEnd = pos + segmentLength
            // A matching APP2 payload needs the tag plus the sequence-number and count bytes, so
            // at least 14 bytes.
            if (marker == 0xE2 &&
                payloadEnd - payloadStart >= tag.size + 2 &&
                jpegBytes.copyOfRange(payloadStart, payloadStart + tag.size).contentEquals(tag)
            ) {
                val index = jpegBytes[payloadStart + tag.size].toInt() and 0xFF
                val total = jpegBytes[payloadStart + tag.size + 1].toInt() and 0xFF
                // Zero numbers are invalid, and every chunk must report the same total.
                if (index <= 0 || total <= 0 || (totalChunks != null && totalChunks != total)) {
                    return null
                }
                totalChunks = total
                chunks[index] = jpegBytes.copyOfRange(
                    payloadStart + tag.size + 2,
                    payloadEnd,
                )
            }
            pos = payloadEnd
        }
        // No ICC segment found means no profile.
        val total = totalChunks ?: return null
        if (chunks.size != total) return null
        // Chunk numbers must be exactly 1..total; total 2 with chunks 1 and 3 has the right count
        // but fails here.
        if ((1..total).any { it !in chunks }) return null
        // Chunks of 60000 and 1200 bytes give a 61200-byte profile, with chunk 2 copied at offset
        // 60000.
        val output = ByteArray((1..total).sumOf { chunks.getValue(it).size })
        var offset = 0
        for (index in 1..total) {
            val chunk = chunks.getValue(index)
            chunk.copyInto(output, destinationOffset = offset)
            offset += chunk.size
        }
        return output
    }

    private fun invalidJpegException(): JpegProcessingException =
        JpegProcessingException(
            DetectionOutput.InvalidJpeg,
            "processed-camera-jpeg-v1 requires a valid JPEG source",
            cause = null,
        )

    internal fun sha256Hex(bytes: ByteArray): String {
        // Lowercase hex, two digits per byte, so the 32-byte digest becomes 64 characters; %02x
        // prints negative bytes as unsigned.
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Decodes, orients and materializes the JPEG, then returns the bitmap with source info and
     * provenance; the caller owns the returned bitmap.
     */
    internal fun processJpeg(
        jpegBytes: ByteArray,
        modeId: String,
        captureMetadata: Map<String, String>,
    ): ProcessedCameraJpegInput {
        if (modeId !in ProcessingModeResolver.supportedCameraModels) {
            throw JpegProcessingException(
                DetectionOutput.UnsupportedMode,
                "processed-camera-jpeg-v1 is unsupported for $modeId",
                null,
            )
        }
        // Rejects input that does not start with the SOI marker 0xFF 0xD8 before the decoder is
        // involved.
        if (jpegBytes.size < 4 ||
            jpegBytes[0].toInt() and 0xFF != 0xFF ||
            jpegBytes[1].toInt() and 0xFF != 0xD8
        ) {
            throw invalidJpegException()
        }

        // inJustDecodeBounds reads only the header, giving the encoded size, MIME type and colour
        // space without allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outMimeType != "image/jpeg") {
            throw invalidJpegException()
        }

        // An unreadable EXIF block is reported as InvalidJpeg; a missing orientation tag reads as
        // NORMAL.
        val rawOrientation = try {
            ExifInterface(ByteArrayInputStream(jpegBytes)).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        } catch (exception: IOException) {
            throw JpegProcessingException(
                DetectionOutput.InvalidJpeg,
                "processed-camera-jpeg-v1 could not read JPEG EXIF",
                exception,
            )
        }
        // UNDEFINED is treated as upright so it passes the range check and applyExifOrientation.
        val orientation = if (rawOrientation == ExifInterface.ORIENTATION_UNDEFINED) {
            ExifInterface.ORIENTATION_NORMAL
        } else {
            rawOrientation
        }
        if (orientation !in ExifInterface.ORIENTATION_NORMAL..ExifInterface.ORIENTATION_TRANSVERSE) {
            throw invalidJpegException()
        }

        val colorMode = ImageUtils.colorModeFor(modeId)
        // The decoder is asked to convert into the mode's colour space.
        val decodeOptions = BitmapFactory.Options().apply {
            // Decoding straight to RGBA_F16 in the target space lets materializeRgba16f return the
            // decoded pixels without a second copy when they already match.
            inPreferredConfig = Bitmap.Config.RGBA_F16
            inPreferredColorSpace = colorMode.colorSpace
        }
        // Decoder exceptions and a null result both map to DecodeFailed; only the first keeps a
        // cause.
        val decoded = try {
            BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size, decodeOptions)
        } catch (exception: RuntimeException) {
            throw JpegProcessingException(
                DetectionOutput.DecodeFailed,
                "processed-camera-jpeg-v1 could not decode the JPEG source",
                exception,
            )
        } ?: throw JpegProcessingException(
            DetectionOutput.DecodeFailed,
            "processed-camera-jpeg-v1 could not decode the JPEG source",
            null,
        )
        // Declared outside the try so the catch blocks can recycle a rotated copy made before a
        // later failure.
        var oriented: Bitmap? = null
        try {
            oriented = applyExifOrientation(decoded, orientation)
            val rgba16f = materializeRgba16f(
                sourceBitmap = oriented,
                targetColorSpace = colorMode.colorSpace,
                forceCopy = false,
            )
            // Recycles the oriented intermediate only when it is a separate bitmap that was not
            // returned; with ORIENTATION_NORMAL it is decoded itself.
            if (rgba16f !== oriented && oriented !== decoded && !oriented.isRecycled) oriented.recycle()
            // decoded is recycled unless it became the result, for example when upright and
            // already matching.
            if (rgba16f !== decoded && !decoded.isRecycled) decoded.recycle()

            val sourceSha256 = sha256Hex(jpegBytes)
            // Whether a profile was found decides which of iccProfileName and colorSpaceAssumption
            // is filled in; iccProfileName also needs the decoder to report a colour space.
            val iccProfile = extractIccProfile(jpegBytes)
            val iccProfileSha256 = iccProfile?.let { sha256Hex(it) }
            val sourceInfo = ProcessedCameraJpegSourceInfo(
                sourceSha256 = sourceSha256,
                encodedWidth = bounds.outWidth,
                encodedHeight = bounds.outHeight,
                exifOrientation = orientation,
                iccProfileName = bounds.outColorSpace?.name.takeIf { iccProfile != null },
                iccSha256 = iccProfileSha256,
                colorSpaceAssumption = "assumed_srgb".takeIf { iccProfile == null },
            )
            // Caller metadata comes first; the fixed keys below overwrite any entries with the
            // same names, and absent ICC values are written as empty strings.
            val exifAttributes = captureMetadata.toMutableMap()
            exifAttributes["lumaq.inputContract"] = "processed-camera-jpeg-v1"
            exifAttributes["lumaq.sourceSHA256"] = sourceInfo.sourceSha256
            exifAttributes["lumaq.sourceICCProfileName"] = sourceInfo.iccProfileName.orEmpty()
            exifAttributes["lumaq.sourceICCSHA256"] = sourceInfo.iccSha256.orEmpty()
            exifAttributes["lumaq.sourceColorSpaceAssumption"] = sourceInfo.colorSpaceAssumption ?: "embedded_icc"
            exifAttributes["lumaq.sourceExifOrientation"] = orientation.toString()
            // Always NORMAL because the orientation has already been applied to the pixels.
            exifAttributes["lumaq.normalizedExifOrientation"] = ExifInterface.ORIENTATION_NORMAL.toString()
            // captureOrientationDegrees is 90 for a landscape result such as 4000x3000, and 0 for
            // portrait or square.
            return ProcessedCameraJpegInput(
                bitmap = rgba16f,
                modeId = modeId,
                workingColorSpace = colorMode,
                sourceInfo = sourceInfo,
                captureOrientationDegrees = if (rgba16f.width > rgba16f.height) 90 else 0,
                provenance = LinkedHashMap(exifAttributes),
            )
        } catch (exception: JpegProcessingException) {
            // A failure already classified by applyExifOrientation or materializeRgba16f keeps its
            // reason; intermediates are freed before rethrowing.
            if (oriented != null && oriented !== decoded && !oriented.isRecycled) oriented.recycle()
            if (!decoded.isRecycled) decoded.recycle()
            throw exception
        } catch (exception: RuntimeException) {
            // Any other runtime failure after decoding gets the same cleanup and is wrapped as
            // MaterializationFailed.
            if (oriented != null && oriented !== decoded && !oriented.isRecycled) oriented.recycle()
            if (!decoded.isRecycled) decoded.recycle()
            throw JpegProcessingException(
                DetectionOutput.MaterializationFailed,
                "processed-camera-jpeg-v1 could not materialize RGBA16F input",
                exception,
            )
        }
    }

    /**
     * Returns an RGBA_F16 bitmap in targetColorSpace with premultiplication off, either
     * sourceBitmap itself or a new copy; forceCopy true always copies.
     */
    private fun materializeRgba16f(
        sourceBitmap: Bitmap,
        targetColorSpace: ColorSpace,
        forceCopy: Boolean,
    ): Bitmap {
        // Reuse also needs tightly packed rows of 8 bytes per pixel, four 16-bit channels, so
        // width 4000 needs rowBytes 32000.
        val alreadyMatching = sourceBitmap.config == Bitmap.Config.RGBA_F16 &&
            sourceBitmap.colorSpace?.id == targetColorSpace.id &&
            sourceBitmap.rowBytes == sourceBitmap.width * 8
        if (alreadyMatching && !forceCopy) {
            // Changes the flag on the caller's bitmap in place rather than copying.
            sourceBitmap.isPremultiplied = false
            return sourceBitmap
        }
        return try {
            // A new bitmap with hasAlpha false in the target space; the draw below converts
            // colours from the source space.
            val copy = Bitmap.createBitmap(
                sourceBitmap.width,
                sourceBitmap.height,
                Bitmap.Config.RGBA_F16,
                false,
                targetColorSpace,
            )
            // Drawn at the origin at the same size, so there is no scaling; the flags affect only
            // sampling.
            Canvas(copy).drawBitmap(sourceBitmap, 0f, 0f, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
            // Marks the copy unpremultiplied, matching the reuse branch.
            copy.isPremultiplied = false
            copy
        } catch (exception: RuntimeException) {
            throw JpegProcessingException(
                DetectionOutput.MaterializationFailed,
                "processed-camera-jpeg-v1 could not materialize RGBA16F input",
                exception,
            )
        }
    }
}
