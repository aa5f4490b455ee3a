/*
 * Holds one photo row as an immutable value whose equality covers every column; only deletedAt and
 * relightMaterialModel may be null.
 */
package app.filter

data class DatabaseInfo(
    val id: Long,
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
    val frameId: Int,
) {
    /**
     * Prints under the PolaroidPhotoDatabaseInfo name, not the class name, so log searches must
     * use that prefix.
     */
    override fun toString(): String =
        "PolaroidPhotoDatabaseInfo(id=$id, appVer=$appVer, accountId=$accountId, source=$source, " +
            "cameraMode=$cameraMode, lrMirror=$lrMirror, capturedAt=$capturedAt, modifiedAt=$modifiedAt, " +
            "deletedAt=$deletedAt, relightMaterialModel=$relightMaterialModel, faceParseVer=$faceParseVer, " +
            "timemarkId=$timemarkId, effectId=$effectId, frameId=$frameId)"
}
