/*
 * Holds one photo's metadata and candidate image paths, and picks which on-disk image stands for
 * it. resolveFile takes one of two routes, depending on whether ImageUtils.findCreativeV2File
 * returns a file. Either way it hands the record and a single File to ImageUtils.buildRecord. Only
 * id, createdAtMillis and originalImagePath lack defaults.
 */
package app.filter

import app.imaging.ImageUtils
import java.io.File

/**
 * dbId parses id, so a non-numeric id yields 0; previewImagePath defaults to the modified path,
 * else filter output, else original.
 */
data class PolaroidRecord(
    val id: String,
    val dbId: Long = id.toLongOrNull() ?: 0L,
    val accountId: String = "_default",
    val imageId: String = id,
    val appVer: Int = 0,
    val source: Int = 0,
    val lrMirror: Int = 0,
    val createdAtMillis: Long,
    val modifiedAtMillis: Long = createdAtMillis,
    val deletedAtMillis: Long? = null,
    val relightMaterialModel: String? = null,
    val faceParseVer: Int = 0,
    val timemarkId: Int = 0,
    val effectId: Int = 0,
    val frameId: Int = 0,
    val isLinearRgb: Boolean = false,
    val photoDirectoryPath: String? = null,
    val originalImagePath: String,
    val linearRgbImagePath: String? = null,
    val normalImagePath: String? = null,
    val filterOutputImagePath: String? = null,
    val relightImagePath: String? = null,
    val creativeImagePath: String? = null,
    val modifiedImagePath: String? = null,
    val previewImagePath: String = modifiedImagePath ?: filterOutputImagePath ?: originalImagePath,
    val aiData: String? = null,
    val cameraMode: String? = null,
    val cameraCategory: String? = null
) {
    // Picks the first existing image file for this record, falling back to the original path.
    fun resolveFile(): PolaroidImageSelection {
        val creativeV2X = ImageUtils.findCreativeV2File(this)
        if (creativeV2X != null) {
            // Without an explicit modifiedImagePath, the candidate is modified.jpg beside the
            // creative file.
            val modifiedOverride = modifiedImagePath?.let { File(it) } ?: File(creativeV2X.parentFile, "modified.jpg")
            // An unusable override falls back to the filter output, then the original path, so
            // buildRecord always gets a File.
            val verified = modifiedOverride.takeIf { ImageUtils.isUsableFile(it) }
                ?: ImageUtils.existingFile(filterOutputImagePath) ?: File(originalImagePath)
            return ImageUtils.buildRecord(this, verified)
        } else {
            val creativeFile = ImageUtils.existingFile(creativeImagePath)
            val modifiedVal = ImageUtils.existingFile(modifiedImagePath)
            // This stays null unless a timemark, effect or frame id is nonzero, and listOfNotNull
            // then drops it.
            val modifiedWithDecoration = modifiedImagePath?.takeIf { timemarkId != 0 || effectId != 0 || frameId != 0 }

            // List order sets priority: with a creative file, decorated modified wins, then
            // creative, relight, plain modified; otherwise modified precedes relight.
            val mainChain = if (creativeFile != null) {
                listOfNotNull(
                    ImageUtils.existingFile(modifiedWithDecoration),
                    creativeFile,
                    ImageUtils.existingFile(relightImagePath),
                    modifiedVal
                )
            } else {
                listOfNotNull(modifiedVal, ImageUtils.existingFile(relightImagePath))
            }

            // Filter output, original and linear RGB are reached only when every earlier candidate
            // is absent.
            val fallbackChain = mainChain + listOfNotNull(
                ImageUtils.existingFile(filterOutputImagePath),
                ImageUtils.existingFile(originalImagePath),
                ImageUtils.existingFile(linearRgbImagePath)
            )
            // When nothing exists, the original path is still returned even if missing.
            val chosen = fallbackChain.firstOrNull() ?: File(originalImagePath)
            return ImageUtils.buildRecord(this, chosen)
        }
    }

    companion object {
        val EMPTY = PolaroidRecord(
            id = "",
            createdAtMillis = 0L,
            originalImagePath = ""
        )
    }
}
