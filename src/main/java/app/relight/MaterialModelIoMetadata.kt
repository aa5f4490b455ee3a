package app.relight

data class MaterialModelIoMetadata(
    val graphName: String,
    val qnnIoMode: IoMode?,
    val input: MaterialIoTensor,
    val outputs: List<MaterialIoTensor>,
    val normal: MaterialIoTensor,
    val albedo: MaterialIoTensor,
    val roughness: MaterialIoTensor,
    val metallic: MaterialIoTensor,
    val specular: MaterialIoTensor,
    val alpha: MaterialIoTensor,
) {
    /**
     * Both arrays use the fixed order normal, albedo, roughness, metallic, specular, alpha, so
     * their indices align.
     */
    fun getTextureIds(): IntArray {
        return listOf(normal, albedo, roughness, metallic, specular, alpha)
            .map { it.channels }
            .toIntArray()
    }

    fun getTextureFormats(): IntArray {
        return listOf(normal, albedo, roughness, metallic, specular, alpha)
            .map { it.layout.code }
            .toIntArray()
    }
}
