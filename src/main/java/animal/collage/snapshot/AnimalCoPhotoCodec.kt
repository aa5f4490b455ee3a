/*
 * Converts AnimalCoPhotoSnapshot to and from JSON for the ANIMAL_CO_PHOTO effect, under tag 1.
 * Both directions run the same validate step. toJson checks the snapshot before building any JSON.
 * fromJson reads every field with strict type checks, builds the snapshot, and then validates it.
 * Any failure throws SnapshotValidationException with code snapshot_value and a path that starts
 * with data., so a bad snapshot never yields JSON and a bad payload never yields a snapshot.
 */
package animal.collage.snapshot

import org.json.JSONObject

object AnimalCoPhotoCodec : CreativeSerializer {
    override fun getPayload(): CreativeEffectId = CreativeEffectId.ANIMAL_CO_PHOTO
    /**
     * This is the same number as the only strategyVersion that validate accepts.
     */
    override fun getTag(): Int = 1

    /**
     * Accepts an Int, or a Long that survives narrowing: 5L gives 5, but 3000000000L narrows to
     * -1294967296, which differs when widened back, so it throws. Doubles such as 5.0, strings and
     * missing keys also throw.
     */
    private fun JSONObject.readInt(field: String): Int {
        return when (val value = opt(field)) {
            is Int -> value
            is Long -> {
                val converted = value.toInt()
                converted.takeIf { it.toLong() == value } ?: throwInvalid(field)
            }
            else -> throwInvalid(field)
        }
    }

    private fun throwInvalid(field: String): Nothing =
        throw SnapshotValidationException("snapshot_value", "data.$field")

    private fun JSONObject.readString(field: String): String {
        // A missing key and a non-string value both fail the safe cast and throw. Blank strings
        // pass here and are rejected later by validate.
        return opt(field) as? String ?: throwInvalid(field)
    }

    private fun AnimalCoPhotoSnapshot.validate() {
        // Both version numbers and the layout are fixed values, so any other value is rejected
        // rather than interpreted.
        if (strategyVersion != 1) throwInvalid("strategyVersion")
        if (catalogSchemaVersion != 2) throwInvalid("catalogSchemaVersion")
        listOf(
            "configVersion" to configVersion,
            "playID" to playID,
            "categoryID" to categoryID,
            "themeID" to themeID,
            "materialID" to materialID,
        ).forEach { (field, value) ->
            if (value.isBlank()) throwInvalid(field)
        }
        if (layoutID != "animal_vertical_split_v1") throwInvalid("layoutID")
        // Only the four quarter turns are allowed, so a value such as 45 or -90 throws.
        if (previewToOutputRotationDegrees !in setOf(0, 90, 180, 270)) {
            throwInvalid("previewToOutputRotationDegrees")
        }
        // matches needs the whole string to be exactly 64 lowercase hex digits, so uppercase
        // digits or a 63-character value throw.
        if (!materialAsset.sha256.matches(Regex("[0-9a-f]{64}"))) throwInvalid("materialAsset.sha256")
        if (materialAsset.pixelWidth <= 0) throwInvalid("materialAsset.pixelWidth")
        if (materialAsset.pixelHeight <= 0) throwInvalid("materialAsset.pixelHeight")
    }

    override fun toJson(snapshot: CreativeEntry): JSONObject {
        // An entry of another type fails this cast with ClassCastException rather than
        // SnapshotValidationException.
        snapshot as AnimalCoPhotoSnapshot
        snapshot.validate()

        return JSONObject()
            .put("strategyVersion", snapshot.strategyVersion)
            .put("catalogSchemaVersion", snapshot.catalogSchemaVersion)
            .put("configVersion", snapshot.configVersion)
            .put("playID", snapshot.playID)
            .put("categoryID", snapshot.categoryID)
            .put("themeID", snapshot.themeID)
            .put("materialID", snapshot.materialID)
            .put(
                "materialAsset",
                JSONObject()
                    .put("sha256", snapshot.materialAsset.sha256)
                    .put("pixelWidth", snapshot.materialAsset.pixelWidth)
                    .put("pixelHeight", snapshot.materialAsset.pixelHeight),
            )
            .put("layoutID", snapshot.layoutID)
            .put("previewToOutputRotationDegrees", snapshot.previewToOutputRotationDegrees)
    }

    override fun fromJson(payload: JSONObject): CreativeEntry {
        // The nested object is checked before any top-level field is read, so a payload without a
        // materialAsset object fails first on that path.
        val material = payload.opt("materialAsset") as? JSONObject ?: throwInvalid("materialAsset")
        return AnimalCoPhotoSnapshot(
            strategyVersion = payload.readInt("strategyVersion"),
            catalogSchemaVersion = payload.readInt("catalogSchemaVersion"),
            configVersion = payload.readString("configVersion"),
            playID = payload.readString("playID"),
            categoryID = payload.readString("categoryID"),
            themeID = payload.readString("themeID"),
            materialID = payload.readString("materialID"),
            materialAsset =
                MaterialAssetDescriptor(
                    sha256 = material.readString("sha256"),
                    pixelWidth = material.readInt("pixelWidth"),
                    pixelHeight = material.readInt("pixelHeight"),
                ),
            layoutID = payload.readString("layoutID"),
            previewToOutputRotationDegrees = payload.readInt("previewToOutputRotationDegrees"),
        ).also { it.validate() }
    }
}
