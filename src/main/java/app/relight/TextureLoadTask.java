/*
 * Packages one call to NormalMapInference.postprocessNativeIo as a zero-argument function, so
 * PostprocessTask can hand six of them to runParallel. Kind picks the output name, the
 * NativeIoTensorQuantization entry from MaterialNativeIoMetadata and the trailing int. That int is
 * 0 for normal, 1 for basecolor, and 2 for roughness, metallic and alpha.
 */
package app.relight;

import java.io.File;
import java.nio.ByteBuffer;

import kotlin.jvm.functions.Function0;

// Post-processes one native-IO material output; kind selects which one.
public final class TextureLoadTask implements Function0 {
    public final int kind;
    public final NormalMapInference processor;
    public final ByteBuffer buffer;
    public final MaterialNativeIoMetadata materials;
    public final ResizeMeta settings;
    public final ModelGeometry config;
    public final OutputTransform lighting;
    public final File file;

    public TextureLoadTask(NormalMapInference normalMapInference, ByteBuffer byteBuffer, MaterialNativeIoMetadata materialIoMetadata, ResizeMeta resizeMeta, ModelGeometry relightConfig, OutputTransform outputTransform, File file, int i) {
        this.kind = i;
        this.processor = normalMapInference;
        this.buffer = byteBuffer;
        this.materials = materialIoMetadata;
        this.settings = resizeMeta;
        this.config = relightConfig;
        this.lighting = outputTransform;
        this.file = file;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        NativeIoTensorQuantization nativeIoTensorQuantization;
        switch (this.kind) {
            case 0:
                // The processor, buffer, settings, config, lighting and file pass through
                // unchanged for every kind. Only the name, the quantisation entry and the int
                // vary.
                return this.processor.postprocessNativeIo("normal", this.buffer, this.materials.normalOutput, this.settings, this.config, this.lighting, 0, this.file);
            case 1:
                nativeIoTensorQuantization = this.materials.albedoOutput;
                return this.processor.postprocessNativeIo("basecolor", this.buffer, nativeIoTensorQuantization, this.settings, this.config, this.lighting, 1, this.file);
            case 2:
                return this.processor.postprocessNativeIo("roughness", this.buffer, this.materials.roughnessOutput, this.settings, this.config, this.lighting, 2, this.file);
            case 3:
                nativeIoTensorQuantization = this.materials.metallicOutput;
                return this.processor.postprocessNativeIo("metallic", this.buffer, nativeIoTensorQuantization, this.settings, this.config, this.lighting, 2, this.file);
            case 4:
                NativeIoTensorQuantization nativeIoTensorQuantization2 = this.materials.specularOutput;
                // Reflect's int comes from the channel count of the entry's tensor: 3 or more
                // gives 1, like basecolor, and fewer gives 2. For example, a 1-channel specular
                // output is handled like roughness.
                return this.processor.postprocessNativeIo("reflect", this.buffer, nativeIoTensorQuantization2, this.settings, this.config, this.lighting, nativeIoTensorQuantization2.tensor.channels >= 3 ? 1 : 2, this.file);
            // Any kind outside 0 to 4, negatives included, selects alpha, so an unexpected kind
            // still produces an alpha result rather than an error.
            default:
                return this.processor.postprocessNativeIo("alpha", this.buffer, this.materials.alphaOutput, this.settings, this.config, this.lighting, 2, this.file);
        }
    }
}
