/*
 * Groups a mode's runtime code, optional LUT ids, preview strength and resource descriptor lists.
 */
package app.render

data class ModeResources constructor(val modeId: String, val runtimeCode: String, val postLut: String?, val previewLut: String?, val previewStrength: Float, val auxiliaryLuts: List<ResourceDescriptor>, val textures: List<ResourceDescriptor>)
