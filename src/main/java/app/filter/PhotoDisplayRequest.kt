/*
 * Describes one photo display job and derives the key that tells its cached results apart.
 */
package app.filter

import java.io.File
import java.util.Locale

data class PhotoDisplayRequest(
    val recordId: String,
    /** 内容版本，参与缓存键。 */
    val contentVersion: Long,
    /** 已解析好的候选输出文件。 */
    val assetFile: File?,
    /** 载体展示镜像。 */
    val mirrorHorizontal: Boolean,
    val purpose: ImageKind,
    val targetWidth: Int,
    val targetHeight: Int,
    val consumerId: String,
) {
    /**
     * Joins with colons every field that changes the pixels, including the file's path,
     * modification time and length, so rewriting the file changes the key; a null file adds an
     * empty path and two zeros. For example version 3 at 300x400, mirrored, ends in
     * :3:<purpose>:<path>:<mtime>:<length>:300x400:1.
     */
    fun cacheKey(): String {
        val file = assetFile
        return buildString {
            append("polaroid-display-v2:")
            append(recordId)
            append(':')
            append(contentVersion)
            append(':')
            append(purpose.name.lowercase(Locale.ROOT))
            append(':')
            append(file?.absolutePath.orEmpty())
            append(':')
            append(file?.lastModified() ?: 0L)
            append(':')
            append(file?.length() ?: 0L)
            append(':')
            append(targetWidth)
            append('x')
            append(targetHeight)
            append(':')
            append(if (mirrorHorizontal) 1 else 0)
        }
    }

    override fun toString(): String =
        "PolaroidPhotoDisplayRequest(recordId=$recordId, contentVersion=$contentVersion, assetFile=$assetFile, " +
            "mirrorHorizontal=$mirrorHorizontal, purpose=$purpose, targetWidth=$targetWidth, " +
            "targetHeight=$targetHeight, consumerId=$consumerId)"
}
