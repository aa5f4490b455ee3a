package app.relight

/**
 * Holds texture sources for one input and six material output maps.
 */
data class MaterialNativeIoMetadata(
    val input: TextureSource,
    val normalOutput: TextureSource,
    val albedoOutput: TextureSource,
    val roughnessOutput: TextureSource,
    val metallicOutput: TextureSource,
    val specularOutput: TextureSource,
    val alphaOutput: TextureSource,
)
