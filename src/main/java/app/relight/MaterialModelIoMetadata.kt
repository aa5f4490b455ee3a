/*
 * Describes a material model graph's input and output tensors and exposes the six material maps as
 * parallel arrays. Both array getters read the same fixed order: normal, albedo, roughness,
 * metallic, specular, then alpha. This lets index i in one array line up with index i in the
 * other.
 */
package app.relight

data class MaterialModelIoMetadata(
    val graphName: String,
    val qnnIoMode: IoMode?,
    @JvmField val input: MaterialIoTensor,
    val outputs: List<MaterialIoTensor>,
    @JvmField val normal: MaterialIoTensor,
    @JvmField val albedo: MaterialIoTensor,
    @JvmField val roughness: MaterialIoTensor,
    @JvmField val metallic: MaterialIoTensor,
    @JvmField val specular: MaterialIoTensor,
    @JvmField val alpha: MaterialIoTensor,
) {
    /**
     * Returns each map's channel count, not an identifier, in the shared six-slot order.
     */
    fun getTextureIds(): IntArray {
        return listOf(normal, albedo, roughness, metallic, specular, alpha)
            .map { it.channels }
            .toIntArray()
    }

    /**
     * Returns each map's layout code in the same order, so it pairs index-for-index with
     * getTextureIds.
     */
    fun getTextureFormats(): IntArray {
        return listOf(normal, albedo, roughness, metallic, specular, alpha)
            .map { it.layout.code }
            .toIntArray()
    }
}
