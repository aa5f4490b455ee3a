package app.album2

import android.net.Uri

/**
 * 相册项数据类，表示一个相册的基本信息
 *
 * @param coverUri 相册封面的URI，用于显示封面图片
 * @param id 相册的唯一标识符
 * @param title 相册的显示名称
 * @param count 相册包含的图像数量
 */
data class AlbumInfo(
    val coverUri: Uri,
    val id: String,
    val title: String,
    val count: Int
) {
    // 按 id、title、coverUri、count 的顺序组合哈希值
    override fun hashCode(): Int {
        // Combines the same four properties that data-class equals compares, so equal items always
        // hash equally. Int overflow simply wraps.
        var result = id.hashCode()
        result = result * 31 + title.hashCode()
        result = result * 31 + coverUri.hashCode()
        return result * 31 + count.hashCode()
    }

    override fun toString(): String =
        "LQAlbumInfo(id=$id, title=$title, coverUri=$coverUri, count=$count)"
}
