/*
 * Packages one call to NormalMapInference.postprocessFloat as a zero-argument function, so several
 * outputs can be handed to runParallel together. Kind picks the output name, the MaterialIoTensor
 * read from MaterialModelIoMetadata and the trailing int. That int is 0 for normal, 1 for
 * basecolor, and 2 for roughness, metallic and alpha. The buffer, ResizeMeta, ModelGeometry,
 * OutputTransform and file pass through unchanged.
 */
package app.relight;

import java.io.File;
import java.nio.ByteBuffer;

import kotlin.jvm.functions.Function0;

// Post-processes one float material output; kind selects which one.
public final class FloatTextureLoadTask implements Function0 {
    public final int kind;
    public final NormalMapInference processor;
    public final ByteBuffer buffer;
    public final MaterialModelIoMetadata materials;
    public final ResizeMeta settings;
    public final ModelGeometry config;
    public final OutputTransform lighting;
    public final File file;

    public FloatTextureLoadTask(NormalMapInference normalMapInference, ByteBuffer byteBuffer, MaterialModelIoMetadata materialModelIoMetadata, ResizeMeta resizeMeta, ModelGeometry relightConfig, OutputTransform outputTransform, File file, int i) {
        this.kind = i;
        this.processor = normalMapInference;
        this.buffer = byteBuffer;
        this.materials = materialModelIoMetadata;
        this.settings = resizeMeta;
        this.config = relightConfig;
        this.lighting = outputTransform;
        this.file = file;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        MaterialIoTensor materialIoTensor;
        switch (this.kind) {
            case 0:
                return this.processor.postprocessFloat("normal", this.buffer, this.materials.normal, this.settings, this.config, this.lighting, 0, this.file);
            case 1:
                materialIoTensor = this.materials.albedo;
                return this.processor.postprocessFloat("basecolor", this.buffer, materialIoTensor, this.settings, this.config, this.lighting, 1, this.file);
            case 2:
                return this.processor.postprocessFloat("roughness", this.buffer, this.materials.roughness, this.settings, this.config, this.lighting, 2, this.file);
            case 3:
                materialIoTensor = this.materials.metallic;
                return this.processor.postprocessFloat("metallic", this.buffer, materialIoTensor, this.settings, this.config, this.lighting, 2, this.file);
            case 4:
                MaterialIoTensor materialIoTensor2 = this.materials.specular;
                // For reflect the int depends on the specular tensor's channel count. With 3 or
                // more channels it gets 1, like basecolor, and with fewer it gets 2, like
                // roughness. For example, a 1-channel specular tensor gets 2.
                return this.processor.postprocessFloat("reflect", this.buffer, materialIoTensor2, this.settings, this.config, this.lighting, materialIoTensor2.channels >= 3 ? 1 : 2, this.file);
            // Any kind outside 0 to 4, negatives included, maps to alpha, so no kind value is
            // rejected.
            default:
                return this.processor.postprocessFloat("alpha", this.buffer, this.materials.alpha, this.settings, this.config, this.lighting, 2, this.file);
        }
    }
}
