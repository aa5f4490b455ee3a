package app.render

/**
 * The camera-mode resources (LUTs, auxiliary LUTs and textures) by mode and by resource id.
 */
class ResourceRegistry(
    private val modes: Map<String, ModeResources>,
    private val resources: Map<String, ResourceDescriptor>,
) {
    fun getMode(modeId: String): ModeResources =
        modes[modeId] ?: throw IllegalArgumentException("Unknown camera mode resources: $modeId")

    fun getResource(resourceId: String): ResourceDescriptor =
        resources[resourceId] ?: throw IllegalArgumentException("Unknown camera resource: $resourceId")
}
