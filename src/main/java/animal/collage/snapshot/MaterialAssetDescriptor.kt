/*
 * Carries the material image's SHA-256 hex digest and its pixel size, which AnimalCoPhotoCodec
 * checks.
 */
package animal.collage.snapshot

data class MaterialAssetDescriptor(
    val sha256: String,
    val pixelWidth: Int,
    val pixelHeight: Int,
) {
    override fun toString(): String =
        "AnimalCoMaterialAssetDescriptor(sha256=$sha256, pixelWidth=$pixelWidth, pixelHeight=$pixelHeight)"
}
