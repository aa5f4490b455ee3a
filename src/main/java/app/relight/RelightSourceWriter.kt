/*
 * Makes the relight source PNG from a filter output image. writeRelightSource decodes it to
 * ARGB_8888, optionally crops it to a region the caller computes from the decoded size, resizes it
 * on the GPU to LumaUtils.computeTargetSize, and hands the result to writePngAtomically.
 * Cancellation is checked before decode, resize, encode and rename, and nested finally blocks
 * recycle each bitmap made so far when a cancel or error is thrown. writePngAtomically encodes
 * into a sibling .tmp file and only then replaces the target, so a failed or cancelled encode does
 * not touch an existing output.
 */
package app.relight

import ai.ellalin.lumaq.relight.RelightCancellationSignal
import ai.ellalin.lumaq.relight.RelightSourcePngEncoder

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect

import app.lumaq.support.LumaUtils
import app.util.Logger

import gpu.raw.BitmapTextureCache

import java.io.File
import java.io.IOException

import kotlin.math.max
import kotlin.math.min

internal object RelightSourceWriter {
    /**
     * sourceRegion gets the decoded width and height and returns the crop; null keeps the full
     * image.
     */
    internal fun writeRelightSource(
        filterOutput: File,
        outputFile: File,
        cancellationSignal: RelightCancellationSignal,
        sourceRegion: ((Int, Int) -> Rect)?,
    ) {
        cancellationSignal.throwIfCancelled("relight_source_decode_start")
        // decodeFile returns null on an unreadable or missing file, which is turned into an
        // IOException here.
        val bitmap = BitmapFactory.decodeFile(
            filterOutput.absolutePath,
            BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
        )
            ?: throw IOException("failed to decode relight source input: ${filterOutput.absolutePath}")
        try {
            val sourceBitmap = if (sourceRegion == null) {
                bitmap
            } else {
                val region = sourceRegion(bitmap.width, bitmap.height)
                // The crop must be non-empty and lie inside the bitmap, else
                // IllegalArgumentException; on a 4000x3000 image, right = 4001 fails.
                require(
                    region.left >= 0 &&
                        region.top >= 0 &&
                        region.right <= bitmap.width &&
                        region.bottom <= bitmap.height &&
                        region.width() > 0 &&
                        region.height() > 0,
                ) { "invalid relight source crop: $region" }
                // Android may return the source bitmap itself from createBitmap when the region
                // covers all of it.
                Bitmap.createBitmap(
                    bitmap,
                    region.left,
                    region.top,
                    region.width(),
                    region.height(),
                )
            }
            // cropBitmap is null when there is no crop or createBitmap returned the decoded
            // bitmap, so that bitmap is recycled only by the outer finally.
            val cropBitmap = sourceBitmap.takeIf { it !== bitmap }
            try {
                val inputWidth = sourceBitmap.width
                val inputHeight = sourceBitmap.height
                // The target size comes from the cropped size, not the decoded size.
                val targetSize = LumaUtils.computeTargetSize(inputWidth, inputHeight)

                cancellationSignal.throwIfCancelled("relight_source_resize_start")
                // Any resize failure is rethrown as IOException carrying both sizes, with the
                // original exception as cause.
                val resizedBitmap = try {
                    BitmapTextureCache.resizeBitmap(sourceBitmap, targetSize.width, targetSize.height)
                } catch (exception: Exception) {
                    throw IOException(
                        "GPU Lanczos resize failed: ${sourceBitmap.width}x${sourceBitmap.height} -> " +
                            "${targetSize.width}x${targetSize.height}",
                        exception,
                    )
                }

                try {
                    cancellationSignal.throwIfCancelled("relight_source_encode_start")
                    writePngAtomically(resizedBitmap, outputFile, cancellationSignal)
                    // Used only for the log label: 3000x4000 gives 0.75, labeled short_edge_1080;
                    // 1080x1920 gives 0.5625, labeled long_edge_1440; a zero dimension gives 0.0.
                    val shortLongRatio = if (inputWidth > 0 && inputHeight > 0) {
                        min(inputWidth, inputHeight).toDouble() / max(inputWidth, inputHeight).toDouble()
                    } else {
                        0.0
                    }
                    Logger.info(
                        "RelightInputSource",
                        "generated relight source: input=${inputWidth}x${inputHeight}, " +
                            "output=${targetSize.width}x${targetSize.height}, " +
                            "rule=${ if (shortLongRatio >= 0.75) "short_edge_1080" else "long_edge_1440" }",
                    )
                } finally {
                    // Runs even when encoding or cancellation throws.
                    resizedBitmap.recycle()
                }
            } finally {
                if (cropBitmap != null && cropBitmap !== bitmap) {
                    cropBitmap.recycle()
                }
            }
        } finally {
            bitmap.recycle()
        }
    }

    internal fun writePngAtomically(
        bitmap: Bitmap,
        outputFile: File,
        cancellationSignal: RelightCancellationSignal,
    ) {
        val parentDir = outputFile.parentFile
            ?: throw IOException("missing parent directory: ${outputFile.absolutePath}")
        if (!parentDir.isDirectory && !parentDir.mkdirs()) {
            throw IOException("failed to create directory: ${parentDir.absolutePath}")
        }

        // For output.png the temp file is output.png.tmp in the same directory.
        val tempFile = File(parentDir, "${outputFile.name}.tmp")
        try {
            RelightSourcePngEncoder.writePng(bitmap, tempFile)
            // Checked after encoding and before any replacement, so a cancel here leaves the
            // previous output in place.
            cancellationSignal.throwIfCancelled("relight_source_rename")
            // The old file is deleted first because File.renameTo may fail when the target already
            // exists on some platforms.
            if (outputFile.exists() && !outputFile.delete()) {
                throw IOException("failed to replace relight source: ${outputFile.absolutePath}")
            }
            if (!tempFile.renameTo(outputFile)) {
                throw IOException("failed to rename ${tempFile.absolutePath} to ${outputFile.absolutePath}")
            }
        } finally {
            // After a successful rename the temp file no longer exists, so this only cleans up
            // failures; a failed delete is logged, not thrown.
            if (tempFile.exists() && !tempFile.delete()) {
                Logger.warn("RelightInputSource", "failed to delete relight source temp: ${tempFile.absolutePath}")
            }
        }
    }
}
