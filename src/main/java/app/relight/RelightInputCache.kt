/*
 * Keeps a cached, resized relight input image for postcard photos in each photo directory.
 * buildCacheEntry decodes creative_v2.json and accepts only a postcard snapshot with the split
 * layout. It derives the expected input size from the filtered photo's crop region, and a
 * fingerprint from the layout fields and the filtered file's length and modification time. A
 * marker file holding that fingerprint is written only after a new input image passes a size
 * check. Cache checks compare the marker and the image size, and getOrCreateInput regenerates the
 * image or removes stale postcard files when the directory no longer describes a postcard.
 */
package app.relight

import ai.ellalin.lumaq.relight.RelightCancellationSignal
import android.graphics.BitmapFactory
import animal.collage.snapshot.AnimalCoPhotoCodec
import animal.collage.snapshot.CreativeSerializer
import animal.collage.snapshot.CreativeSnapshotCodecRegistry
import animal.collage.snapshot.PostcardSnapshotCodecV1
import animal.collage.snapshot.PostcardSnapshotV1
import animal.collage.snapshot.RetroSparkleStrategy
import animal.collage.snapshot.StarCollageCodec
import app.lumaq.support.LumaUtils
import app.postcard.CollageUtils
import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets

internal object RelightInputCache {
    fun isInputCached(photoDir: File): Boolean {
        val entry = buildCacheEntry(photoDir, ::imageSizeOrNull)
        // With no postcard entry, the cache counts as current only if no postcard marker is left,
        // so a leftover marker sends getOrCreateInput into its cleanup path.
        if (entry == null) {
            val markerFile = RelightCacheFiles.postcardMarkerFile(photoDir)
            return !markerFile.exists()
        }

        // Unreadable filter bounds give no expected size, which counts as not cached.
        val expectedSize = entry.expectedInputSize
            ?: return false
        return RelightCacheFiles.isRelightInputCached(
            photoDir,
            fingerprint = entry.fingerprint,
            expectedSize = expectedSize,
            readSize = ::decodedImageSizeOrNull,
        )
    }

    /**
     * Also requires relight.png to have the same bounds as the compressed input, so a relight made
     * from an input of another size counts as stale.
     */
    fun isRelightUpToDate(photoDir: File): Boolean {
        val compressedInputSize = imageSizeOrNull(File(photoDir, "relight_input_compressed.png"))
        val relightSize = imageSizeOrNull(File(photoDir, "relight.png"))
        return isInputCached(photoDir) && compressedInputSize != null && compressedInputSize == relightSize
    }

    /**
     * Returns null when the directory is not a postcard and the cached input otherwise. Unlike
     * isInputCached, unreadable bounds throw an IOException here.
     */
    fun getOrCreateInput(
        photoDir: File,
        cancellationSignal: RelightCancellationSignal,
    ): File? {
        val entry = buildCacheEntry(photoDir, ::imageSizeOrNull)
        // Files left from an earlier postcard layout are removed so they cannot be mistaken for
        // current output.
        if (entry == null) {
            val markerFile = RelightCacheFiles.postcardMarkerFile(photoDir)
            if (markerFile.exists()) {
                RelightCacheFiles.invalidateRelightCache(photoDir)
                RelightCacheFiles.deleteStaleFile(File(photoDir, "relight_input_compressed.png"))
                RelightCacheFiles.deleteStaleFile(markerFile)
            }
            return null
        }

        val expectedSize = entry.expectedInputSize
            ?: throw IOException("Failed to read postcard relight source bounds")
        val output = File(photoDir, "relight_input_compressed.png")
        val fingerprint = entry.fingerprint
        val readDecodedSize: (File) -> RelightImageSize? = ::decodedImageSizeOrNull
        val generate: (File) -> Unit = { target ->
            entry.writeRelightInput(target, cancellationSignal)
        }
        val markerFile = RelightCacheFiles.postcardMarkerFile(photoDir)
        // Cache validation uses a full decode, not a bounds read, so a truncated image with a
        // valid header is regenerated.
        if (RelightCacheFiles.isRelightInputCached(
                photoDir,
                fingerprint = fingerprint,
                expectedSize = expectedSize,
                readSize = readDecodedSize,
            )
        ) {
            return output
        }
        // Cached relight results are cleared before a new input is written, because they were
        // derived from the old input.
        RelightCacheFiles.invalidateRelightCache(photoDir)
        generate(output)
        // For example, with an expected size of 1024x768, a 1024x767 image throws here and no
        // marker is written.
        if (readDecodedSize(output) != expectedSize) {
            throw IOException("Postcard relight input has invalid dimensions")
        }
        // The marker is written to a temp file and renamed so a partial marker is never published.
        val tempMarker = File(markerFile.parentFile, "${markerFile.name}.tmp")
        try {
            tempMarker.writeText(fingerprint, StandardCharsets.UTF_8)
            // File.renameTo can fail when the target exists, so the old marker is removed first.
            RelightCacheFiles.deleteStaleFile(markerFile)
            if (!tempMarker.renameTo(markerFile)) {
                throw IOException("Failed to publish postcard relight input marker")
            }
        } finally {
            // After a successful rename the temp file no longer exists and this delete does
            // nothing. After a failure it removes the leftover temp file.
            tempMarker.delete()
        }
        return output
    }

    private fun buildCacheEntry(
        photoDir: File,
        readBoundsSize: (File) -> RelightImageSize?,
    ): ResolvedOutput? {
        val creativeFile = File(photoDir, "creative_v2.json")
        val filterOutputFile = File(photoDir, "filter_output.jpg")
        // A zero-length filter output counts as missing, so an unfinished filter pass yields no
        // entry.
        if (!creativeFile.isFile || !filterOutputFile.isNonEmptyFile()) return null

        val bytes = creativeFile.readBytes()
        val envelope = runCatching {
            CreativeSnapshotCodecRegistry(
                listOf<CreativeSerializer>(
                    RetroSparkleStrategy,
                    StarCollageCodec,
                    PostcardSnapshotCodecV1,
                    AnimalCoPhotoCodec,
                ),
            ).decode(bytes)
        }.getOrNull() ?: return null
        // Decode failures and non-postcard snapshots both yield null, which callers treat as
        // nothing to cache.
        val snapshot = envelope.snapshot as? PostcardSnapshotV1 ?: return null
        if (snapshot.layoutId != "postcard_split_v1") {
            return null
        }

        val config = CollageUtils.fromSnapshot(snapshot, null)
        // The expected size is null when the filter output's bounds cannot be read, and the
        // fingerprint is still built in that case.
        val filterBounds = readBoundsSize(filterOutputFile)
        val expectedSize = filterBounds?.let { bounds ->
            val crop = config.computePhotoRegion(bounds.width, bounds.height)
            LumaUtils.computeTargetSize(
                width = crop.right - crop.left,
                height = crop.bottom - crop.top,
            )
        }

        // Changes whenever the layout or the filtered photo changes.
        val fingerprint = buildString {
            append("postcard-relight-input-v1:")
            append(snapshot.strategyVersion)
            append(':')
            append(snapshot.layoutId)
            append(':')
            append(snapshot.heightRatio)
            append(':')
            append(snapshot.previewToOutputRotationDegrees)
            append(':')
            append(filterOutputFile.length())
            append(':')
            append(filterOutputFile.lastModified())
        }

        return ResolvedOutput(
            filterOutput = filterOutputFile,
            snapshot = config,
            fingerprint = fingerprint,
            expectedInputSize = expectedSize,
        )
    }

    /**
     * Decodes all pixels to prove the file is readable, then recycles the bitmap so only the size
     * is kept.
     */
    internal fun decodedImageSizeOrNull(file: File): RelightImageSize? {
        if (!file.isNonEmptyFile()) return null
        val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return null
        return try {
            RelightImageSize(bitmap.width, bitmap.height)
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * Reads only the header. BitmapFactory leaves outWidth and outHeight non-positive when it
     * cannot parse the file, and that case gives null.
     */
    internal fun imageSizeOrNull(file: File): RelightImageSize? {
        if (!file.isNonEmptyFile()) return null
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, options)
        val width = options.outWidth
        val height = options.outHeight
        if (width <= 0 || height <= 0) return null
        return RelightImageSize(width, height)
    }

    /**
     * Directories and empty files both count as absent.
     */
    private fun File.isNonEmptyFile(): Boolean = isFile && length() > 0L
}
