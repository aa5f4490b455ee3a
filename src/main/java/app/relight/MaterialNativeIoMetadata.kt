/*
 * Groups quantization parameters for one input tensor and six material output tensors, each
 * exposed through @JvmField as a plain Java field.
 */
package app.relight

data class MaterialNativeIoMetadata(
    @JvmField val input: NativeIoTensorQuantization,
    @JvmField val normalOutput: NativeIoTensorQuantization,
    @JvmField val albedoOutput: NativeIoTensorQuantization,
    @JvmField val roughnessOutput: NativeIoTensorQuantization,
    @JvmField val metallicOutput: NativeIoTensorQuantization,
    @JvmField val specularOutput: NativeIoTensorQuantization,
    @JvmField val alphaOutput: NativeIoTensorQuantization,
)
