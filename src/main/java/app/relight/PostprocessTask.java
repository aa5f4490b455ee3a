/*
 * Wraps the whole material post-processing stage in one zero-argument function. It builds six
 * per-output tasks, each pairing one material buffer with its destination file, passes them to
 * NormalMapInference.runParallel and returns the resulting list. The native branch builds
 * TextureLoadTask entries and the float branch builds FloatTextureLoadTask entries. Both read
 * ResizeMeta and OutputTransform from the PreparedByteBufferInput. The processor's cancellation
 * signal is checked before the tasks are built and again after runParallel returns.
 */
package app.relight;

import ai.ellalin.lumaq.relight.RelightCancellationSignal;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

// Runs the six material post-processing tasks in parallel; kind 0 is native IO, otherwise float.
public final class PostprocessTask implements Function0 {
    /**
     * Kind 0 requires input to be a MaterialNativeIoMetadata and any other kind a
     * MaterialModelIoMetadata; a mismatch throws ClassCastException on invoke.
     */
    public final int kind;
    public final NormalMapInference processor;
    public final ByteBuffer normalBuffer;
    public final ByteBuffer baseColorBuffer;
    public final ByteBuffer roughnessBuffer;
    public final ByteBuffer metallicBuffer;
    public final ByteBuffer reflectBuffer;
    public final ByteBuffer alphaBuffer;
    public final Object input;
    public final PreparedByteBufferInput parameters;
    public final ModelGeometry config;
    public final File normalFile;
    public final File baseColorFile;
    public final File roughnessFile;
    public final File metallicFile;
    public final File reflectFile;
    public final File alphaFile;

    /**
     * Buffers and files must arrive in the fixed order normal, basecolor, roughness, metallic,
     * reflect, alpha. The sub-task kinds 0 to 5 follow the same order, so swapping two arguments
     * would post-process one output's data as another and write it to the other's file.
     */
    public PostprocessTask(NormalMapInference normalMapInference, ByteBuffer byteBuffer, ByteBuffer byteBuffer2, ByteBuffer byteBuffer3, ByteBuffer byteBuffer4, ByteBuffer byteBuffer5, ByteBuffer byteBuffer6, Object obj, PreparedByteBufferInput preparedByteBufferInput, ModelGeometry relightConfig, File file, File file2, File file3, File file4, File file5, File file6, int i) {
        this.kind = i;
        this.processor = normalMapInference;
        this.normalBuffer = byteBuffer;
        this.baseColorBuffer = byteBuffer2;
        this.roughnessBuffer = byteBuffer3;
        this.metallicBuffer = byteBuffer4;
        this.reflectBuffer = byteBuffer5;
        this.alphaBuffer = byteBuffer6;
        this.input = obj;
        this.parameters = preparedByteBufferInput;
        this.config = relightConfig;
        this.normalFile = file;
        this.baseColorFile = file2;
        this.roughnessFile = file3;
        this.metallicFile = file4;
        this.reflectFile = file5;
        this.alphaFile = file6;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        Object obj = this.input;
        PreparedByteBufferInput preparedByteBufferInput = this.parameters;
        switch (this.kind) {
            case 0:
                MaterialNativeIoMetadata materialIoMetadata = (MaterialNativeIoMetadata) obj;
                ResizeMeta resizeMeta = preparedByteBufferInput.meta;
                OutputTransform outputTransform = preparedByteBufferInput.outputTransform;
                NormalMapInference normalMapInference = this.processor;
                RelightCancellationSignal relightCancellationSignal = normalMapInference.cancellationSignal;
                // This check runs before any sub-task is built or any buffer is read. The label
                // names this point, distinct from the float path's labels.
                relightCancellationSignal.throwIfCancelled("postprocess_native_io_material_start");
                // All six sub-tasks share the same metadata, resize meta, config and output
                // transform. Only the buffer, the file and the kind differ, and the kind selects
                // which quantisation entry inside the metadata is used.
                List listOf = CollectionsKt.listOf(new Function0[]{new TextureLoadTask(normalMapInference, this.normalBuffer, materialIoMetadata, resizeMeta, this.config, outputTransform, this.normalFile, 0), new TextureLoadTask(normalMapInference, this.baseColorBuffer, materialIoMetadata, resizeMeta, this.config, outputTransform, this.baseColorFile, 1), new TextureLoadTask(normalMapInference, this.roughnessBuffer, materialIoMetadata, resizeMeta, this.config, outputTransform, this.roughnessFile, 2), new TextureLoadTask(normalMapInference, this.metallicBuffer, materialIoMetadata, resizeMeta, this.config, outputTransform, this.metallicFile, 3), new TextureLoadTask(normalMapInference, this.reflectBuffer, materialIoMetadata, resizeMeta, this.config, outputTransform, this.reflectFile, 4), new TextureLoadTask(normalMapInference, this.alphaBuffer, materialIoMetadata, resizeMeta, this.config, outputTransform, this.alphaFile, 5)});
                // The list returned by runParallel is what invoke returns, but only after the
                // closing check below.
                List runParallel = NormalMapInference.runParallel(listOf);
                // The closing check runs after all six results are back, so a cancellation that
                // arrived during post-processing is still checked before the list is handed to the
                // caller.
                relightCancellationSignal.throwIfCancelled("postprocess_native_io_material_complete");
                return runParallel;
            default:
                // Every kind other than 0 takes this float path, so input must be a
                // MaterialModelIoMetadata for kind 1 and any other value.
                MaterialModelIoMetadata materialModelIoMetadata = (MaterialModelIoMetadata) obj;
                ResizeMeta resizeMeta2 = preparedByteBufferInput.meta;
                OutputTransform outputTransform2 = preparedByteBufferInput.outputTransform;
                NormalMapInference normalMapInference2 = this.processor;
                RelightCancellationSignal relightCancellationSignal2 = normalMapInference2.cancellationSignal;
                relightCancellationSignal2.throwIfCancelled("postprocess_float_material_start");
                // Mirrors the native branch, but each FloatTextureLoadTask reads a
                // MaterialIoTensor instead of a NativeIoTensorQuantization entry.
                List listOf2 = CollectionsKt.listOf(new Function0[]{new FloatTextureLoadTask(normalMapInference2, this.normalBuffer, materialModelIoMetadata, resizeMeta2, this.config, outputTransform2, this.normalFile, 0), new FloatTextureLoadTask(normalMapInference2, this.baseColorBuffer, materialModelIoMetadata, resizeMeta2, this.config, outputTransform2, this.baseColorFile, 1), new FloatTextureLoadTask(normalMapInference2, this.roughnessBuffer, materialModelIoMetadata, resizeMeta2, this.config, outputTransform2, this.roughnessFile, 2), new FloatTextureLoadTask(normalMapInference2, this.metallicBuffer, materialModelIoMetadata, resizeMeta2, this.config, outputTransform2, this.metallicFile, 3), new FloatTextureLoadTask(normalMapInference2, this.reflectBuffer, materialModelIoMetadata, resizeMeta2, this.config, outputTransform2, this.reflectFile, 4), new FloatTextureLoadTask(normalMapInference2, this.alphaBuffer, materialModelIoMetadata, resizeMeta2, this.config, outputTransform2, this.alphaFile, 5)});
                List runParallel2 = NormalMapInference.runParallel(listOf2);
                relightCancellationSignal2.throwIfCancelled("postprocess_float_material_complete");
                return runParallel2;
        }
    }
}
