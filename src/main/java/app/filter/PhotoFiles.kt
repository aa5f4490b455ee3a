/*
 * Decides which image file a record shows and whether the record has creative edits that can be
 * reopened. resolveFile feeds both other checks, and hasUsableCreative tries cheap signals before
 * it decodes any snapshot file.
 */
package app.filter

import animal.collage.snapshot.AnimalCoPhotoCodec
import animal.collage.snapshot.CreativeSnapshotCodecRegistry
import animal.collage.snapshot.PostcardSnapshotCodecV1
import animal.collage.snapshot.RetroSparkleStrategy
import animal.collage.snapshot.StarCollageCodec
import app.imaging.ImageUtils
import app.postcard.CollageUtils
import org.json.JSONObject
import java.io.File

class PhotoFiles {
    fun isNonEmptyFile(file: File): Boolean = file.isFile && file.length() > 0L

    fun resolveFile(record: PolaroidRecord): File? {
        // source 为 1 时使用原图，否则使用处理后的输出文件
        val file = if (record.source == 1) {
            File(record.originalImagePath)
        } else {
            record.filterOutputImagePath?.let(::File)
        }
        // Missing or zero-length files count as absent.
        return file?.takeIf { isNonEmptyFile(it) }
    }

    fun openSourceForComparison(record: PolaroidRecord): PolaroidImageSelection? {
        // Returns null instead of building a selection when no file resolves.
        return ImageUtils.buildRecord(record, resolveFile(record) ?: return null)
    }

    fun hasUsableCreative(record: PolaroidRecord?): Boolean {
        if (record == null || resolveFile(record) == null) {
            return false
        }
        if (record.source == 1) {
            return true
        }
        // 已有 timemark / effect / frame 或 relight 参数记录时，视为可编辑。
        val photoDirectory = File(record.photoDirectoryPath ?: return false)
        if (record.timemarkId != 0 ||
            record.effectId != 0 ||
            record.frameId != 0 ||
            File(photoDirectory, "last_relight_params.json").isFile
        ) {
            return true
        }
        val creativeV2File = File(photoDirectory, "creative_v2.json").takeIf(::isNonEmptyFile)
        // Counts as present only if decoding with the four registered codecs does not throw; any
        // read or decode error means false.
        val hasV2 = creativeV2File != null && runCatching {
            CreativeSnapshotCodecRegistry(
                listOf(
                    RetroSparkleStrategy,
                    StarCollageCodec,
                    PostcardSnapshotCodecV1,
                    AnimalCoPhotoCodec
                )
            ).decode(creativeV2File.readBytes())
        }.isSuccess
        if (hasV2) {
            return true
        }
        // Legacy fallback: a creative.json whose effect_id is postcard and that parses as a
        // postcard; an unreadable file or invalid JSON yields false.
        return runCatching {
            val creativeFile = File(photoDirectory, "creative.json")
            creativeFile.isFile && JSONObject(creativeFile.readText()).let { json ->
                json.optString("effect_id") == "postcard" && CollageUtils.parsePostcardJson(json) != null
            }
        }.getOrDefault(false)
    }
}
