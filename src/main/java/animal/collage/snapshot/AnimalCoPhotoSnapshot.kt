/*
 * Holds one animal co-photo: the version numbers, the catalog IDs, the material image descriptor,
 * the layout and the preview-to-output rotation. The class accepts any values, so
 * AnimalCoPhotoCodec.validate enforces the rules.
 */
package animal.collage.snapshot

data class AnimalCoPhotoSnapshot(
    val strategyVersion: Int,
    val catalogSchemaVersion: Int,
    val configVersion: String,
    val playID: String,
    val categoryID: String,
    val themeID: String,
    val materialID: String,
    val materialAsset: MaterialAssetDescriptor,
    val layoutID: String,
    val previewToOutputRotationDegrees: Int,
) : CreativeEntry {
    override fun getData(): CreativeEffectId = CreativeEffectId.ANIMAL_CO_PHOTO
    /**
     * The strategy version doubles as the entry index, and the codec accepts only 1.
     */
    override fun getIndex(): Int = strategyVersion

    override fun toString(): String =
        "AnimalCoPhotoSnapshotV1(strategyVersion=$strategyVersion, " +
            "catalogSchemaVersion=$catalogSchemaVersion, configVersion=$configVersion, " +
            "playID=$playID, categoryID=$categoryID, themeID=$themeID, materialID=$materialID, " +
            "materialAsset=$materialAsset, layoutID=$layoutID, " +
            "previewToOutputRotationDegrees=$previewToOutputRotationDegrees)"
}
