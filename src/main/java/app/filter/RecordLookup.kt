/*
 * Resolves a record by id through an injected provider function and returns a new PolaroidRecord
 * built from the provider's values. The companion holds a fixed id set and a check for a usable
 * filter output image on disk. Building an instance needs only the provider, and the companion
 * members need no instance.
 */
package app.filter

import java.io.File

class RecordLookup(
    private val recordProvider: (recordId: String) -> PolaroidRecord?
) {
    companion object {
        val SUPPORTED_IDS = setOf("cm_002", "cm_003", "cm_004")

        /**
         * An explicit filterOutputImagePath wins. Otherwise the file is filter_output.jpg inside
         * photoDirectoryPath, so directory /p gives /p/filter_output.jpg, and with neither path
         * the result is false. A missing file, a directory or a zero-byte file also yields false.
         */
        fun hasOutputFile(record: PolaroidRecord): Boolean {
            val outputPath = record.filterOutputImagePath
            val file = if (outputPath != null) {
                File(outputPath)
            } else {
                val photoDir = record.photoDirectoryPath ?: return false
                File(photoDir, "filter_output.jpg")
            }
            return file.isFile && file.length() > 0L
        }
    }

    fun findRecord(recordId: String): PolaroidRecord? {
        // A null from the provider passes straight through; otherwise a new instance receives each
        // listed field unchanged.
        return recordProvider(recordId)?.let {
            PolaroidRecord(
                id = it.id,
                dbId = it.dbId,
                accountId = it.accountId,
                imageId = it.imageId,
                appVer = it.appVer,
                source = it.source,
                lrMirror = it.lrMirror,
                createdAtMillis = it.createdAtMillis,
                modifiedAtMillis = it.modifiedAtMillis,
                deletedAtMillis = it.deletedAtMillis,
                relightMaterialModel = it.relightMaterialModel,
                faceParseVer = it.faceParseVer,
                timemarkId = it.timemarkId,
                effectId = it.effectId,
                frameId = it.frameId,
                isLinearRgb = it.isLinearRgb,
                photoDirectoryPath = it.photoDirectoryPath,
                originalImagePath = it.originalImagePath,
                linearRgbImagePath = it.linearRgbImagePath,
                normalImagePath = it.normalImagePath,
                filterOutputImagePath = it.filterOutputImagePath,
                relightImagePath = it.relightImagePath,
                creativeImagePath = it.creativeImagePath,
                modifiedImagePath = it.modifiedImagePath,
                previewImagePath = it.previewImagePath,
                aiData = it.aiData,
                cameraMode = it.cameraMode,
                cameraCategory = it.cameraCategory,
            )
        }
    }
}
