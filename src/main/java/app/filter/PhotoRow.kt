/*
 * Holds one photo_records row as Kotlin values. Fields follow the table's columns, and deletedAt
 * and relightMaterialModel are nullable like their columns.
 */
package app.filter

data class PhotoRow(
    val rowId: Long,
    val appVer: Int,
    val accountId: String,
    val source: Int,
    val cameraMode: String,
    val lrMirror: Int,
    val capturedAt: Long,
    val modifiedAt: Long,
    val deletedAt: Long?,
    val relightMaterialModel: String?,
    val faceParseVer: Int,
    val timemarkId: Int,
    val effectId: Int,
    val frameId: Int
)
