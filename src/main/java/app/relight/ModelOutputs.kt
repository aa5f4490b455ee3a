/*
 * Turns a model's IO description into float-output metadata. Each output is checked to have a
 * float or blank dtype. Each is given an offset into one flat buffer in declaration order. Then
 * each of the six material maps is looked up by its fixed tensor name, and each lookup is
 * required.
 */
package app.relight

import java.util.Locale

object ModelOutputs {
    fun buildOutputs(modelIo: MaterialModelIoMetadata): MaterialFloatOutputMetadata {
        // Running sum of element counts, so tensors are packed back to back: element counts 3, 1
        // and 4 give offsets 0, 3 and 4.
        var offset = 0
        val tensors = modelIo.outputs.map { tensor ->
            val normalizedDtype = tensor.dtype.lowercase(Locale.ROOT)
            // The dtype is compared in lowercase, so "Float32" and "float16" pass, a blank dtype
            // is accepted, and "int8" throws IllegalStateException.
            check(normalizedDtype.isBlank() || normalizedDtype.startsWith("float")) {
                "Unexpected float output dtype: name=${tensor.name}, dtype=${tensor.dtype}"
            }
            MaterialFloatOutputTensor(
                name = tensor.name,
                offset = offset,
                channels = tensor.channels,
                layout = tensor.layout,
                elementCount = tensor.elementCount,
            ).also {
                // The offset is advanced only after the tensor is built, so each tensor starts at
                // the sum of the counts before it; this relies on map visiting outputs in list
                // order.
                offset += tensor.elementCount
            }
        }
        // A missing map name throws from findOutput, so the whole build fails rather than
        // returning partial metadata.
        return MaterialFloatOutputMetadata(
            outputs = ArrayList(tensors),
            normal = findOutput(tensors, "pred_normal"),
            albedo = findOutput(tensors, "pred_albedo"),
            roughness = findOutput(tensors, "pred_roughness"),
            metallic = findOutput(tensors, "pred_metallic"),
            specular = findOutput(tensors, "pred_specular"),
            alpha = findOutput(tensors, "pred_alpha"),
        )
    }

    /**
     * With duplicate names, the first tensor in list order wins.
     */
    private fun findOutput(
        tensors: List<MaterialFloatOutputTensor>,
        name: String,
    ): MaterialFloatOutputTensor =
        checkNotNull(tensors.firstOrNull { it.name == name }) {
            "Missing float output tensor: $name"
        }
}
